/*
 * Puts the plug-in's field editors above a single-selection table of properties snippets, with
 * Add, Edit and Delete buttons beside it. A subclass supplies the preference node, the key prefix,
 * the column keys, widths and alignments, and the three button actions. It fills _propertySnippets
 * through loadFromPreferences or addPropertySnippet and shows them with initViewerInput. performOk
 * writes the list back only after that input is set. Button enablement combines two flags with the
 * table selection.
 */
package com.bralatro.jump.common.ui.preferences.pages;

import com.bralatro.jump.common.ui.AbstractJumpCommonUIPlugin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A field editor page over the plug-in's store, with a table of properties snippets: each is
 * stored as one preference whose key starts with getListPreferencePrefixKey(). Labels come from
 * the plug-in's resource bundle under this page's class.
 */
public abstract class AbstractJumpPropertiesSnippetPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/**
	 * Created by createContents, so the enablement setters and performOk can only run after that,
	 * because they read it.
	 */
	protected TableViewer viewer;
	protected final List<PropertiesSnippet> _propertySnippets = new ArrayList<PropertiesSnippet>();

	private final AbstractJumpCommonUIPlugin _plugin;
	private Button _addButton;
	private Button _editButton;
	private Button _deleteButton;
	/**
	 * Both flags start false, so all three buttons stay disabled until a subclass enables them.
	 */
	private boolean _addAndEditEnabled;
	private boolean _editAndDeleteEnabled;

	/**
	 * The flags are per column; none of them is set by the pages here.
	 */
	public AbstractJumpPropertiesSnippetPreferencePage(AbstractJumpCommonUIPlugin plugin, boolean[] columnFlags) {
		super(GRID);
		_plugin = plugin;
		setPreferenceStore(plugin.getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	protected abstract Preferences getListPluginPreferences();

	protected abstract String getListPreferencePrefixKey();

	protected abstract String[] getColumnNameKeys();

	protected abstract int[] getColumnWidths();

	protected abstract int[] getColumnAlignments();

	protected abstract void add(Shell shell);

	protected abstract void edit();

	protected abstract void delete();

	@Override
	protected Control createContents(Composite parent) {
		Composite contents = new Composite(parent, SWT.NONE);
		// The grid has two columns: the field editor area spans both, then the table fills the
		// first and the buttons sit in the second.
		contents.setLayout(new GridLayout(2, false));
		super.createContents(contents).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		viewer = new TableViewer(contents, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		String[] keys = getColumnNameKeys();
		for (int i = 0; i < keys.length; i++) {
			int column = i;
			// The three column arrays are read at the same index, so widths and alignments need at
			// least as many entries as there are name keys.
			TableViewerColumn viewerColumn = new TableViewerColumn(viewer, getColumnAlignments()[i]);
			viewerColumn.getColumn().setText(getLabel(keys[i]));
			viewerColumn.getColumn().setWidth(getColumnWidths()[i]);
			viewerColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return getTextForColumn(element, column);
				}
			});
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.addSelectionChangedListener(event -> updateButtons());
		Composite buttons = new Composite(contents, SWT.NONE);
		buttons.setLayout(new FillLayout(SWT.VERTICAL));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		_addButton = createButton(buttons, "&Add...", () -> add(getShell()));
		_editButton = createButton(buttons, "&Edit...", this::edit);
		_deleteButton = createButton(buttons, "&Delete", this::delete);
		updateButtons();
		return contents;
	}

	private Button createButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, event -> {
			// Runs the action, then recomputes enablement, since the action may have changed the
			// list or the selection.
			action.run();
			updateButtons();
		});
		return button;
	}

	/**
	 * Add follows its flag; Edit needs both flags and a selected row; Delete its flag and a
	 * selected row.
	 */
	private void updateButtons() {
		boolean selected = !viewer.getSelection().isEmpty();
		_addButton.setEnabled(_addAndEditEnabled);
		_editButton.setEnabled(_addAndEditEnabled && _editAndDeleteEnabled && selected);
		_deleteButton.setEnabled(_editAndDeleteEnabled && selected);
	}

	protected void enableButtons(boolean enabled) {
		_addAndEditEnabled = _editAndDeleteEnabled = enabled;
		updateButtons();
	}

	protected void setAddAndEditEnablement(boolean enabled) {
		_addAndEditEnabled = enabled;
		updateButtons();
	}

	protected void setEditAndDeleteEnablement(boolean enabled) {
		_editAndDeleteEnabled = enabled;
		updateButtons();
	}

	/**
	 * Edit and Delete then follow the selection.
	 */
	protected void setEditAndDeleteEnablement() {
		setEditAndDeleteEnablement(true);
	}

	protected String getTextForColumn(Object element, int column) {
		// The column's name key is also the property key read from the snippet; a snippet without
		// that key shows an empty cell.
		String text = ((PropertiesSnippet) element).getProperty(getColumnNameKeys()[column]);
		return text == null ? "" : text;
	}

	protected void loadFromPreferences() {
		// Cleared first so that loading again replaces the list rather than appending to it.
		_propertySnippets.clear();
		Preferences prefs = getListPluginPreferences();
		for (String key : prefs.propertyNames()) {
			if (key.startsWith(getListPreferencePrefixKey())) {
				try {
					_propertySnippets.add(new PropertiesSnippet(getPropertiesFromString(prefs.getString(key))));
				} catch (IOException e) {
					// An unreadable entry is logged and skipped, so the other entries still load.
					AbstractJumpCommonUIPlugin.printToErrorLog(_plugin.getBundle(), e, "Unreadable preference " + key);
				}
			}
		}
	}

	protected void initViewerInput() {
		// Giving the viewer its input is also what makes performOk write the list back.
		viewer.setInput(_propertySnippets);
	}

	protected void addPropertySnippet(Map<String, String> properties) {
		// The map is copied into a new Properties, so later changes to the map do not reach the
		// snippet.
		Properties snippet = new Properties();
		snippet.putAll(properties);
		_propertySnippets.add(new PropertiesSnippet(snippet));
	}

	/**
	 * Stores the field editors, then, where the list was shown, replaces the stored snippets with
	 * the page's list.
	 */
	@Override
	public boolean performOk() {
		// Field editors are stored first, and their result is returned whatever the list step
		// does.
		boolean ok = super.performOk();
		if (viewer.getInput() != null) {
			Preferences prefs = getListPluginPreferences();
			for (String key : prefs.propertyNames()) {
				if (key.startsWith(getListPreferencePrefixKey())) {
					// Every prefixed key is reset before writing, so a shorter list leaves no
					// stale entries: with three stored snippets under prefix0 to prefix2 and a
					// list of two, prefix0 and prefix1 are rewritten and prefix2 is reset.
					prefs.setToDefault(key);
				}
			}
			for (int i = 0; i < _propertySnippets.size(); i++) {
				// Keys are the prefix plus the list index, so the stored order follows the list
				// order.
				prefs.setValue(getListPreferencePrefixKey() + i, _propertySnippets.get(i).toString());
			}
			_plugin.savePluginPreferences();
		}
		return ok;
	}

	protected Group createGroup(String labelKey) {
		Group group = new Group(getFieldEditorParent(), SWT.NONE);
		group.setText(getLabel(labelKey));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		return group;
	}

	protected IntegerFieldEditor createIntegerFieldEditor(String prefKey, String labelKey, Composite parent) {
		IntegerFieldEditor editor = new IntegerFieldEditor(prefKey, getLabel(labelKey), parent);
		// Registered with the page so that it is loaded, checked and stored along with the other
		// field editors.
		addField(editor);
		return editor;
	}

	/**
	 * Field editors set their parent's layout without margins; this gives a group its margins back.
	 */
	protected void resetGroupLayout(Group group) {
		// The group must already hold a GridLayout, or the cast fails; both margins become 5
		// pixels.
		GridLayout layout = (GridLayout) group.getLayout();
		layout.marginWidth = layout.marginHeight = 5;
	}

	private String getLabel(String key) {
		// The key is looked up under the runtime subclass's simple name: for a page class P, key k
		// is read as "P.k".
		return _plugin.getResourceBundleString(getClass(), key);
	}

	public static Properties getPropertiesFromString(String value) throws IOException {
		Properties properties = new Properties();
		// Reads the text in the properties file format; an empty string gives empty properties.
		properties.load(new StringReader(value));
		return properties;
	}

	/**
	 * One entry of the list: a set of properties, stored in the properties file format.
	 */
	public static class PropertiesSnippet {

		private final Properties _properties;

		public PropertiesSnippet(Properties properties) {
			// Kept as given rather than copied, so later changes to that Properties object show
			// here.
			_properties = properties;
		}

		public String getProperty(String key) {
			return _properties.getProperty(key);
		}

		@Override
		public String toString() {
			StringWriter writer = new StringWriter();
			try {
				// Properties.store also writes a timestamp comment line, which load skips when the
				// text is read back.
				_properties.store(writer, null);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return writer.toString();
		}
	}
}
