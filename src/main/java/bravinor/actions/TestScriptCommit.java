/*
 * Runs the same editor-script action as TestScript, with the commit flag set to true.
 */
package bravinor.actions;

public class TestScriptCommit extends TestScript {

	public TestScriptCommit() {
		commit = true;
	}
}
