package obnotia.administration.editors.adapters;

import java.awt.Component;
import java.awt.Container;

import exemplar.EquationEditor;

/**
 * Shows a MathML custom tag inside the given panel through the equation editor.
 */
public class CustomTagAdapter extends GenericTagAdapter {
	EquationEditor equation;

	/**
	 * Throws when the equation editor refuses the tag's MathML.
	 */
	public void setVisualRepresentationComponent(Component component) {
		equation = new EquationEditor(customTagString);
		super.setVisualRepresentationComponent(component);
		((Container) component).add(equation);
		equation.setEnabled(enabled);
	}

	/**
	 * Moves the equation already shown into the new panel.
	 */
	public void setReusedVisualRepresentationComponent(Component component) {
		super.setVisualRepresentationComponent(component);
		((Container) component).add(equation);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (equation != null) {
			equation.setEnabled(enabled);
		}
	}
}
