/*
 * Command handler that creates a TestScript action and runs it with a null argument each time the
 * command fires, returning null.
 */
package bravinor.handlers;

import bravinor.actions.TestScript;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class TestScriptShortcut extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		TestScript t = new TestScript();
		t.run(null);
		return null;
	}

}
