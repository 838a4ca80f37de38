/*
 * Runs the text of the active editor as a script on the remote server and writes the result to the
 * console. It reads the project's settings from the file behind the editor, opens a Connector with
 * them, prints the connection label, then sends the master script followed by the editor text. The
 * commit field is passed to execScript unchanged, and the other delegate callbacks do nothing.
 */
package bravinor.actions;

import bravinor.api.factory.ProjectSettings;
import bravinor.remote.Connector;
import bravinor.views.console.Console;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class TestScript implements IWorkbenchWindowActionDelegate {
	protected boolean commit = false;

	@Override
	public void run(IAction action) {
		try {
			ITextEditor editor = (ITextEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			IEditorInput input = editor.getEditorInput();
			String script = editor.getDocumentProvider().getDocument(input).get();
			ProjectSettings settings = new ProjectSettings(input.getAdapter(IFile.class).getProject());
			Connector connector = new Connector(settings);
			Console.info(connector.getLabel());
			// The master script and the editor text are joined into one script with a newline
			// between them, master script first.
			Console.info(connector.execScript(settings.getMasterScript() + "\n" + script, commit));
		} catch (Exception e) {
			Console.info("ERROR:" + e.getMessage());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}
}
