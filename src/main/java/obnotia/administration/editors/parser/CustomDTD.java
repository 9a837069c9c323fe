/*
 * A DTD whose element lookups ignore case and that always reports ruby and rt as known elements,
 * with a static registry of named DTDs.
 */
package obnotia.administration.editors.parser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Element;

class CustomDTD extends DTD{
    
	public CustomDTD(String name){
		super(name);
	}
	public Element getElement(String name) {
		return super.getElement(name.toLowerCase(Locale.US));
	}
	boolean elementExists(String name) {
		name = name.toLowerCase(Locale.US);
		if (name.equals("ruby"))
			return true;
		if (name.equals("rt"))
			return true;
		Element element = this.elementHash.get(name);
		return element != null;
      }

	public static DTD getDTD(String name) throws IOException {
		name = name.toLowerCase(Locale.US);
		// Keys are matched lowercased, so a DTD registered through putDTDHash under a name with
		// capitals is never found here; a miss returns a new, unregistered CustomDTD.
		CustomDTD dtd = (CustomDTD)dtdHash.get(name);
		if (dtd == null) {
			dtd = new CustomDTD(name);
		}
		return dtd;
	}
	
	
	  static Hashtable dtdHash = new Hashtable();
	  
	  public static void  putDTDHash(String name,DTD dtd){
		  dtdHash.put(name,dtd);
	  }
}
