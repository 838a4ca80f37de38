/*
 * Writes messages to one Eclipse console named "Accela", created on first use, and brings that
 * console to the front on every call. When the console plugin is not available, the text goes to
 * standard output instead.
 */
package bravinor.views.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class Console {
	private static MessageConsole console;
	private static MessageConsoleStream out;

	public static void info(String text) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		if (plugin == null) {
			System.out.println(text);
			return;
		}
		// The console and its stream are created together once and then reused for all later
		// messages.
		if (console == null) {
			console = new MessageConsole("Accela", null);
			out = console.newMessageStream();
			plugin.getConsoleManager().addConsoles(new IConsole[] { console });
		}
		plugin.getConsoleManager().showConsoleView(console);
		out.println(text);
	}
}
