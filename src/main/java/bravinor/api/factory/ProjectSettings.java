/*
 * Holds six connection settings in one array, in KEYS order. They are either loaded from the
 * project's persistent properties under the qualifier "bravinor" or passed in directly, and can be
 * saved back the same way. The getters read fixed indexes 0 to 5, so KEYS, LABELS and the
 * six-argument constructor must keep the same order.
 */
package bravinor.api.factory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class ProjectSettings {
	private static final String[] KEYS = { "url", "aaUrl", "agency", "user", "password", "masterScript" };
	/**
	 * There are only five labels, so validate checks the first five values and never the master
	 * script, which may be null or blank.
	 */
	private static final String[] LABELS = { "V360 Url", "AA Url", "Agency", "Username", "Password" };
	private final String[] values;

	public ProjectSettings(IProject project) throws CoreException {
		values = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// A property that was never set reads as null.
			values[i] = project.getPersistentProperty(new QualifiedName("bravinor", KEYS[i]));
		}
	}

	public ProjectSettings(String url, String aaUrl, String agency, String user, String password, String masterScript) {
		values = new String[] { url, aaUrl, agency, user, password, masterScript };
	}

	public String getUrl() {
		return values[0];
	}

	public String getAaUrl() {
		return values[1];
	}

	public String getAgency() {
		return values[2];
	}

	public String getUser() {
		return values[3];
	}

	public String getPassword() {
		return values[4];
	}

	public String getMasterScript() {
		return values[5];
	}

	public void validate() throws Exception {
		for (int i = 0; i < LABELS.length; i++) {
			// A value that is only whitespace counts as missing; for example, " " as the user
			// gives "Username is required".
			if (values[i] == null || values[i].trim().isEmpty()) {
				throw new Exception(LABELS[i] + " is required");
			}
		}
	}

	public void save(IProject project) throws CoreException {
		for (int i = 0; i < KEYS.length; i++) {
			// In Eclipse, setting a persistent property to null removes it.
			project.setPersistentProperty(new QualifiedName("bravinor", KEYS[i]), values[i]);
		}
	}
}
