/*
 * Holds a custom tag's string and element together with the component that shows it. The adapter's
 * enabled flag is applied to that component whether it is set before or after the component
 * arrives.
 */
package obnotia.administration.editors.adapters;

import java.awt.Component;

import javax.swing.text.Element;

/**
 * Keeps a custom tag's string, its element and the component that shows it.
 */
public class GenericTagAdapter {
	protected String customTagString;
	protected Element element;
	protected Component component;
	/**
	 * Starts true and is applied to every component handed over later.
	 */
	protected boolean enabled = true;

	public GenericTagAdapter() {
	}

	public void setCustomTagString(String customTagString) {
		this.customTagString = customTagString;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Before any component exists, this only records the flag.
		if (component != null) {
			component.setEnabled(enabled);
		}
	}

	public void setVisualRepresentationComponent(Component component) {
		this.component = component;
		component.setEnabled(enabled);
	}

	public void setReusedVisualRepresentationComponent(Component component) {
		setVisualRepresentationComponent(component);
	}
}
