/*
 * An HTML parser delegator that parses with CustomParser over one shared CustomDTD and, before
 * each parse, registers extra tag handling on the caller's callback through TagRegistrationAction.
 */
package obnotia.administration.editors.parser;

import java.io.IOException;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import javax.swing.text.html.HTMLEditorKit;

public class ParserDelegator extends javax.swing.text.html.parser.ParserDelegator {

	/**
	 * The default DTD.
	 */
	   private static  CustomDTD dtd = null;
	/**
	 * Read by TagRegistrationAction, which looks into its class by reflection, so it must be set
	 * before that action runs.
	 */
	HTMLEditorKit.ParserCallback callback;
	   /**
	    * Sets the default DTD.
	    */
	   protected static synchronized void setDefaultDTD() {
	       if (dtd == null) {
		   CustomDTD theDTD = null;
		   String nm = "html32";
		   try {
		       theDTD = (CustomDTD)CustomDTD.getDTD(nm);
		   } catch (IOException ex) {
		       ex.printStackTrace();
		   }
		   // Loads the DTD data through the inherited createDTD and keeps the result as the shared
		   // default for all instances.
		   dtd = createCustomDTD(theDTD, nm);
	       }
	   }
	   protected static CustomDTD  createCustomDTD(CustomDTD dtd, String name){
		   return (CustomDTD)createDTD(dtd,name);
	   }
	   /**
	    * Creates a ParserDelegator.
	    */
	   public ParserDelegator() {
		   // Checked here without the lock; setDefaultDTD checks again under it, so the DTD is
		   // loaded once even when instances are created concurrently.
		   if (dtd == null) {
			   setDefaultDTD();   
		   }
		   
	   }
	   
	public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
	        callback = cb;
	        try {
	            AccessController.doPrivileged(new TagRegistrationAction(this));
	        } catch (PrivilegedActionException e) {
	            e.printStackTrace();
	        }
	        // A new CustomParser is made for each call, and all of them share the static DTD.
	        new CustomParser(dtd).parse(r, cb, ignoreCharSet);
	        
	    }
	   
	  
}
