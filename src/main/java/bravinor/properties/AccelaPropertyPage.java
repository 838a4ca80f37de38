/*
 * Project property page that edits the connection settings held by ProjectSettings. createContents
 * loads the current values into six labelled text fields laid out two columns wide. performOk
 * reads them back, validates them and saves them to the project, and shows any failure as an error
 * message on the page.
 */
package bravinor.properties;

import bravinor.api.factory.ProjectSettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class AccelaPropertyPage extends PropertyPage {
	
	private Text txt_projectAVURL;
	private Text txt_projectAAURL;
	private Text txt_projectAgency;
	private Text txt_username;
	private Text txt_password;
	private Text txt_master;

	protected Composite createComposite(Composite parent, int numColumns) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridData gddata = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gddata);

		GridLayout layout = new GridLayout(numColumns, false);
		composite.setLayout(layout);

		return composite;
	}

	public Control createContents(Composite parent) {

		Composite container = createComposite(parent, 2);

		// The element is cast to IProject, so on any other element type the cast throws.
		IProject project = (IProject) getElement();

		try {
			ProjectSettings s = new ProjectSettings(project);
			// The & in each label marks its mnemonic key in SWT.
			txt_projectAVURL = createInfo(container, "&V360 Url:", s.getUrl());
			txt_projectAAURL = createInfo(container, "&AA Url:", s.getAaUrl());
			txt_projectAgency = createInfo(container, "&Agency:", s.getAgency());
			txt_username = createInfo(container, "&Username:", s.getUser());
			txt_password = createPassword(container, "&Password:", s.getPassword());
			txt_master = createInfo(container, "&Script INITIALIZER:", s.getMasterScript());
			
		} catch (CoreException e) {
			// From the failing call onward no fields are created, and the error text is shown in
			// their place.
			createLabel(container, "ERROR:"+e.getLocalizedMessage());
		}

		return new Canvas(container, SWT.NONE);
	}

	private Text createInfo(Composite container, String label, String value) {
		return createInfo(container, label, value, SWT.BORDER);
	}

	private Text createPassword(Composite container, String label, String value) {
		return createInfo(container, label, value, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
	}
	
	/**
	 * Adds a label and a text field to the container; in the two-column grid each pair takes one
	 * row. The field stretches to fill extra width, and a null value leaves it empty.
	 */
	private Text createInfo(Composite container, String label, String value,int style) {
		Label l = new Label(container, SWT.NONE);
		l.setText(label);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		Text t = new Text(container, style);
		if (value != null) {
			t.setText(value);
		}
		t.setLayoutData(data);
		return t;
	}

	protected Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(text);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		label.setLayoutData(data);
		return label;
	}

	@Override
	public boolean performOk() {
		try {			
			// Clears any error left by an earlier failed attempt.
			setMessage("");
			ProjectSettings settings=new ProjectSettings(
					txt_projectAVURL.getText(),
					txt_projectAAURL.getText(),
					txt_projectAgency.getText(),
					txt_username.getText(),
					txt_password.getText(),
					txt_master.getText());
			// Validation runs before save, so invalid values are not written; its exception text
			// becomes the page message.
			settings.validate();
			settings.save((IProject) getElement());
			return true;
		} catch (Exception e) {
			setMessage(e.getMessage(), IMessageProvider.ERROR);
		}
		// Returning false keeps the dialog open so the values can be corrected.
		return false;
	}
}
