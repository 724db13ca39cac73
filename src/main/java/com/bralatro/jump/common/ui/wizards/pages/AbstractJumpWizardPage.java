/*
 * Builds a wizard page on a one-column grid composite. createControl asks the subclass for its
 * widgets, installs the composite as the page control, then sets context help. Combos and push
 * buttons added through the helpers are kept by key for later lookup, and a combo can be wired to
 * re-run the subclass's validity check on each edit.
 */
package com.bralatro.jump.common.ui.wizards.pages;

import com.bralatro.jump.common.ui.AbstractJumpCommonUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A wizard page on a grid composite whose controls are kept by key; labels come from the
 * plug-in's resource bundle under the page's class. The page starts incomplete.
 */
public abstract class AbstractJumpWizardPage extends WizardPage {

	private final AbstractJumpCommonUIPlugin _plugin;
	private final Map<String, Control> _controls = new HashMap<String, Control>();

	protected AbstractJumpWizardPage(AbstractJumpCommonUIPlugin plugin, String pageName, IDialogSettings settings,
			int textFieldLimit) {
		super(pageName);
		_plugin = plugin;
		setPageComplete(false);
	}

	protected abstract void addWidgets(Composite control);

	protected abstract void checkValidity(boolean displayErrorMessage);

	protected abstract void setContextHelp();

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		// The subclass's widgets are made before setControl, and help is set after it so that
		// getControl already returns this composite.
		addWidgets(composite);
		setControl(composite);
		setContextHelp();
	}

	public AbstractJumpCommonUIPlugin getPlugin() {
		return _plugin;
	}

	protected Combo addComboField(Composite parent, String key, boolean labelled, int style) {
		if (labelled) {
			// The label is added before the combo, so in a multi-column grid it takes the cell to
			// the combo's left.
			new Label(parent, SWT.NONE).setText(_plugin.getResourceBundleString(getClass(), key));
		}
		Combo combo = new Combo(parent, style);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// A key used twice keeps only the latest control.
		_controls.put(key, combo);
		return combo;
	}

	protected Button addPushButton(Composite parent, String key, String text, SelectionListener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addSelectionListener(listener);
		_controls.put(key, button);
		return button;
	}

	protected void addControlModifyListener(Combo combo) {
		combo.addModifyListener(event -> checkValidity(true));
	}

	/**
	 * Needs a control whose layout data is a GridData, as combos from addComboField have; push
	 * buttons get none here.
	 */
	protected void setGrabExcessHorizontalSpace(Control control) {
		((GridData) control.getLayoutData()).grabExcessHorizontalSpace = true;
	}

	protected void setHorizontalSpan(Control control, int span) {
		((GridData) control.getLayoutData()).horizontalSpan = span;
	}

	public Control getControl(String key) {
		return _controls.get(key);
	}

	public String getControlText(String key) {
		// Only for keys that hold combos; any other control fails the cast.
		return ((Combo) getControl(key)).getText();
	}
}
