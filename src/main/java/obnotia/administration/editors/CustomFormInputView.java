/*
 * Renders HTML form inputs in the editor. Inputs of type button get a plain JButton. An element
 * with class "custom_tag" and adapter_type "mathml" is shown through a tag adapter drawn in a
 * transparent panel. The adapter is stored on the element's attributes, so the first
 * createComponent builds it and later calls reuse it with a fresh panel. createComponent also
 * keeps the component it returns in c, which paint_, getPrintableImage and the size logic depend
 * on. getMaximumSpan pins buttons, submit and password fields, and custom components to their
 * preferred size.
 */
package obnotia.administration.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;

import obnotia.administration.editors.adapters.CustomTagAdapter;
import obnotia.administration.editors.adapters.GenericTagAdapter;

/**
 * <p>Title: CustomFormInputView</p>
 * <p>Description: CustomFormInputView element for our html editor.</p>
 */
public class CustomFormInputView extends FormView {

    public CustomFormInputView(Element elem) {
        super(elem);
    }

    /**
     * Any exception raised while submitting form data is swallowed.
     */
    protected void submitData(String data) {
        try {
            super.submitData(data);
        }
        catch(Throwable thr) { }

    }

    // Moves the component's parent to the given allocation.
    public void paint_(Graphics g, Shape shape) {
        // Relies on c, so it may be called only after createComponent has run; it moves the
        // component's parent rather than the component.
        Component comp = c.getParent();
        if(comp != null) {
            Rectangle alloc = ((shape instanceof Rectangle)? (Rectangle)shape : shape.getBounds());
            comp.setBounds(alloc.x, alloc.y, alloc.width, alloc.height);
        }

    }

    /**
     * Set once createComponent has recognised the mathml custom tag; it is never reset for this
     * view.
     */
    boolean customComponent = false;
    Component c;

    public float getMaximumSpan(int axis) {
        AttributeSet attr = getElement().getAttributes();
        String type = (String)attr.getAttribute(HTML.Attribute.TYPE);

        // Button, submit and password inputs, compared without regard to case, report their
        // preferred span as maximum so the layout does not stretch them. The value from super is
        // ignored.
        if(type != null && (type.toLowerCase().equals("button") ||
                     type.toLowerCase().equals("submit") ||
                     type.toLowerCase().equals("password"))) {
           
            super.getMaximumSpan(axis);
            return getPreferredSpan(axis);
        } 
        if(customComponent) {
        	super.getMaximumSpan(axis);
            return getPreferredSpan(axis);

        } else return super.getMaximumSpan(axis);

    }

    protected Component createComponent() {
        AttributeSet attr = getElement().getAttributes();
        String type = (String)attr.getAttribute(HTML.Attribute.TYPE);
        Object model = attr.getAttribute(StyleConstants.ModelAttribute);

        // Button inputs are labelled with the value attribute, or with an empty label when it is
        // absent. When the element carries a ButtonModel, the button shares it and is capped at
        // its preferred size.
        if(type != null && type.toLowerCase().equals("button")) {
            String value = (String)attr.getAttribute(HTML.Attribute.VALUE);
            if(value == null) {
                value = "";
            }
            JButton button = new JButton(value);
            if(model != null) {
                button.setModel((ButtonModel)model);
                button.setMaximumSize(button.getPreferredSize());
            }
            c = button;
            return button;
        }

        Component component = super.createComponent();

        Element elem = getElement();
    	String classAttrib = (String)elem.getAttributes().getAttribute(HTML.Attribute.CLASS);
    	String valueAttrib = (String)elem.getAttributes().getAttribute(HTML.Attribute.VALUE);
    	String adapterType = (String)elem.getAttributes().getAttribute("adapter_type");

        // Only the mathml custom tag is replaced; every other input keeps the component that
        // FormView created.
        if (classAttrib!=null && classAttrib.equals("custom_tag") &&
        		adapterType!=null && adapterType.equals("mathml")) {
        	
        	customComponent = true;
        	
        	Component original_com = component;
        	GenericTagAdapter adapter = null;
        	EditorHTMLDocument htdoc = (EditorHTMLDocument)elem.getDocument();
        	MutableAttributeSet attribs = (MutableAttributeSet)elem.getAttributes();
        	
        	try {
        
            	// The panel centres its content with no gaps, and its 0.6 vertical alignment sets
            	// where it sits against the text baseline.
            	component = new JPanel();
            	((JComponent)component).setAlignmentY(0.6f);
            	((JPanel)component).setOpaque(false);
            	((JPanel)component).setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
            	
        		// First build for this element. The adapter's tag string is looked up in
        		// HTMLEditor.statementsDecoding, keyed by the value attribute. The adapter is
        		// disabled when the hosting JEditorPane reports itself as not editable.
        		if (attribs.getAttribute("custom_tag_adapter")==null) {
 		  			adapter = new CustomTagAdapter();
	    			adapter.setCustomTagString((String)HTMLEditor.statementsDecoding.get(attribs.getAttribute(HTML.Attribute.VALUE)));
	    			adapter.setElement(elem);
            		if (getContainer()!=null) {
            			if (getContainer() instanceof JEditorPane) {
            				if (((JEditorPane)getContainer()).isEditable()==false) adapter.setEnabled(false);
            			}
            		}
        			adapter.setVisualRepresentationComponent(component);
        		} else {
        			// Reuse branch: the stored adapter is cast to CustomTagAdapter and given the
        			// new panel to draw into.
        			adapter = (CustomTagAdapter)attribs.getAttribute("custom_tag_adapter");
        			adapter.setReusedVisualRepresentationComponent(component);
        		}
        	} catch (Throwable exc) {
        		// Fallback: the component FormView created is treated as a JButton, stripped of
        		// borders and margins, and bound to a GenericTagAdapter. It shows a fixed error
        		// message instead of the equation.
        		exc.printStackTrace();
        		
        		// fall back to the original button showing an error text
        		if (original_com!=null) {
	        		((JButton)original_com).setHorizontalTextPosition(JButton.CENTER);
	        		((JButton)original_com).setVerticalTextPosition(JButton.BOTTOM);
	
	        		((JButton)original_com).setMargin(new Insets(0, 0, 0, 0));
	        		((JButton)original_com).setBorderPainted(false);
	        		((JButton)original_com).setContentAreaFilled(false);
	        		((JButton)original_com).setBorder(null);
	        		
        			adapter = new GenericTagAdapter();
	    			adapter.setCustomTagString((String)HTMLEditor.statementsDecoding.get(attribs.getAttribute(HTML.Attribute.VALUE)));
	    			adapter.setElement(elem);	
	    			component = original_com;
	    			adapter.setVisualRepresentationComponent(component);
	    			
	    			
	    			((JButton)component).setText("Unable to load Exemplar EquationEditor");
        		}
        	}
        	// The adapter is stored on the element so a later createComponent takes the reuse
        	// branch. The write happens between the document's lock and unlock calls.
        	if (adapter!=null) {
        		try {
        			htdoc.unlock();
        			htdoc.lock();
        			attribs.addAttribute("custom_tag_adapter", adapter);
        			htdoc.unlock();
        		} catch (Throwable exc) {exc.printStackTrace();}
        		
        	}
        }
        
        c = component;
        return component;
    }
    
    /**
     * True only when the type attribute reads "hidden" in any letter case; a missing type gives
     * false.
     */
    public boolean isHiddenField() {
    	if (getElement().getAttributes().getAttribute(HTML.Attribute.TYPE)!=null &&
    			getElement().getAttributes().getAttribute(HTML.Attribute.TYPE).toString().equalsIgnoreCase("hidden")) {
    		return true;
    	} else return false;
    }
    
    public Image getPrintableImage() {
    	
    	// Null until createComponent has run, or while the component has no size; the snapshot
    	// uses the component's current size and needs no screen.
    	if (c==null || c.getWidth()<=0 || c.getHeight()<=0) return null;
    	
    	// TYPE_INT_RGB has no alpha channel, so any area the component leaves unpainted comes out
    	// black in the snapshot.
    	int imgMode = BufferedImage.TYPE_INT_RGB ;
	    int imgWidth=c.getSize().width;
	    int imgHeight=c.getSize().height;
	    Image img = new BufferedImage(imgWidth, imgHeight, imgMode);
	    Graphics imgGraphics = img.getGraphics();
	    c.paint(imgGraphics);
	    return img;
    }

}
