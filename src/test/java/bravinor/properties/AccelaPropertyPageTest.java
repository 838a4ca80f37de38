/*
 * Tests the project property page against a mocked IProject whose persistent properties are kept
 * in a HashMap, so values saved by ProjectSettings and by the page can be read back by each other.
 * Before each test, six known settings are saved, the page is built in a new Shell, and its Text
 * widgets are collected in layout order. The tests rely on that order matching the settings order:
 * V360 URL, AA URL, agency, username, password and master script.
 */
package bravinor.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bravinor.api.factory.ProjectSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AccelaPropertyPageTest {
	private final Map<QualifiedName, String> properties = new HashMap<>();
	private final IProject project = mock(IProject.class);
	private final AccelaPropertyPage page = new AccelaPropertyPage();
	private Shell shell;
	private List<Text> fields;

	@Before
	public void open() throws CoreException {
		// The get and set stubs both go through the map, so saving and loading round-trip without
		// a workspace.
		when(project.getPersistentProperty(any())).thenAnswer(call -> properties.get(call.getArgument(0)));
		doAnswer(call -> properties.put(call.getArgument(0), call.getArgument(1))).when(project).setPersistentProperty(any(), any());
		new ProjectSettings("http://v360/", "http://aa/", "BRAVINOR", "admin", "secret", "var x = 1;").save(project);
		shell = new Shell();
		page.setElement(project);
		page.createContents(shell);
		// Only the Text children of the page's first composite are kept, which drops labels so
		// that index 2 is the agency, index 3 the username and index 5 the master script.
		fields = Arrays.stream(((Composite) shell.getChildren()[0]).getChildren()).filter(Text.class::isInstance)
				.map(Text.class::cast).collect(Collectors.toList());
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void showsSavedSettings() {
		assertEquals(List.of("http://v360/", "http://aa/", "BRAVINOR", "admin", "secret", "var x = 1;"),
				fields.stream().map(Text::getText).collect(Collectors.toList()));
	}

	@Test
	public void savesEditedSettings() throws CoreException {
		fields.get(2).setText("OTHER");
		// An empty master script is expected to be accepted and stored as "", since validation
		// does not cover that field.
		fields.get(5).setText("");
		assertTrue(page.performOk());
		ProjectSettings saved = new ProjectSettings(project);
		assertEquals("OTHER", saved.getAgency());
		assertEquals("", saved.getMasterScript());
	}

	@Test
	public void refusesEmptyUsername() throws CoreException {
		// A single space is blank after trimming, so the page must refuse to save.
		fields.get(3).setText(" ");
		// The agency edit is made alongside the invalid username so the last assertion can show
		// that nothing was saved when validation failed.
		fields.get(2).setText("OTHER");
		assertFalse(page.performOk());
		assertEquals("Username is required", page.getMessage());
		assertEquals(IMessageProvider.ERROR, page.getMessageType());
		assertEquals("BRAVINOR", new ProjectSettings(project).getAgency());
	}
}
