// Stand-in for an Accela Automation server: the sign-on, session and Script Test pages that bravinor's
// Connector uses, running the scripts with Rhino. Usage: AccelaServer PORT USERNAME PASSWORD AGENCY
package accela;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class AccelaServer {
	private static final String SIGNON = "<form action=\"hostSignon.do\">Sign on</form>";
	public final Set<String> sessions = ConcurrentHashMap.newKeySet();
	public final HttpServer server;
	public volatile String commit;
	private final String user, password, agency;

	public AccelaServer(int port, String user, String password, String agency) throws IOException {
		this.user = user;
		this.password = password;
		this.agency = agency;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AccelaServer s = new AccelaServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		String url = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
		System.out.println("Accela stand-in: V360 Url " + url + ", AA Url " + url + "aa/, Username " + args[1]
				+ ", Password " + args[2] + ", Agency " + args[3]);
	}

	public static class Aa {
		private final StringBuilder out = new StringBuilder();

		public void print(String text) {
			out.append(text).append('\n');
		}
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String cookies = x.getRequestHeaders().getFirst("Cookie");
		Map<String, String> form = form(x.getRequestURI().getRawQuery() + "&"
				+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String body = "<html></html>";
		int status = 200;
		if (path.endsWith("/security/hostSignon.do")) {
			if (user.equals(form.get("username")) && password.equals(form.get("password")) && agency.equals(form.get("servProvCode"))) {
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
				body = "<script>window.top.location='';</script>";
			} else {
				body = SIGNON + "Invalid username or password.";
			}
		} else if (cookies == null || sessions.stream().noneMatch(id -> cookies.contains("JSESSIONID=" + id))) {
			body = SIGNON;
		} else if (path.endsWith("/index.cfm") && "CheckUser".equals(form.get("fuseaction"))) {
			x.getResponseHeaders().add("Set-Cookie", "CFID=" + UUID.randomUUID() + "; Path=/");
		} else if (path.endsWith("/i18n/admin/eventmanager/index.cfm") && "ScriptTest".equals(form.get("FUSEACTION"))) {
			commit = form.get("COMMIT_TRANSACTION");
			System.out.println("ScriptTest, COMMIT_TRANSACTION=" + commit);
			body = "<textarea id=\"id_SCRIPT_OUTPUT\">" + run(form.get("SCRIPT_TEXT")).replace("&", "&amp;").replace("<", "&lt;") + "</textarea>";
		} else if (!path.endsWith("/i18n/login/index.cfm")) {
			status = 404;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	private static String run(String script) {
		Aa aa = new Aa();
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "aa", Context.javaToJS(aa, scope));
			cx.evaluateString(scope, script, "SCRIPT_TEXT", 1, null);
		} catch (RhinoException e) {
			aa.out.append(e.getMessage());
		} finally {
			Context.exit();
		}
		return aa.out.toString();
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> form = new HashMap<>();
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}
}
