/*
 * Command handler that creates a TestScriptCommit action and runs it with a null argument each
 * time the command fires, returning null.
 */
package bravinor.handlers;

import bravinor.actions.TestScriptCommit;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class TestScriptShortcutCommit extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		TestScriptCommit t = new TestScriptCommit();
		t.run(null);
		return null;
	}

}
