/*
 * Logs in to a remote server over HTTP and runs scripts there. The constructor reads the settings,
 * builds the login URL in init, sets up a pooled client that shares one cookie store, and then
 * logs in. After login, a script reads the database schema. Every get and post passes through
 * sendRequest, which opens the AA session when its cookie is missing and logs in again and resends
 * when a reply points back to the sign-on page.
 */
package bravinor.remote;

import bravinor.api.factory.ProjectSettings;
import bravinor.api.util.FileUtil;
import bravinor.views.console.Console;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Connector{
	protected String avContext;
	public String agency; 
	protected String user;
	protected String password;
	protected CloseableHttpClient httpclient;
	protected BasicCookieStore cookieStore;
	protected PoolingHttpClientConnectionManager cm;
	protected String aaContext;
	protected String login_url;
	protected int maxnumberofTries;
	/**
	 * When true, sendRequest accepts a 302 status as success; init sets it to false.
	 */
	protected boolean bypass302;
	/**
	 * Counts re-logins made by sendRequest across all calls. It is reset to zero only when an
	 * AuthenticationException is caught, and once it reaches 20 no further retries are made.
	 */
	protected int tries=0;
	/**
	 * Starts empty rather than null so the first getSchema call runs its query.
	 */
	protected String schema="";
	
	

	public Connector(ProjectSettings settings) throws IOException {
		try{
			this.avContext=settings.getUrl();
			this.agency=settings.getAgency();
			this.user=settings.getUser();
			this.password=settings.getPassword();
			// init must run before login because it builds login_url from the fields set just
			// above.
			init(settings);
						
			SSLContext sslContext = SSLContext.getDefault();

			        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
			                sslContext, hostnameVerifier);

			        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
			                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
			                        .register("https", sslSocketFactory)
			                        .build();

			        this.cookieStore = new BasicCookieStore();
			        this.cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
			        this.cm.setMaxTotal(40000);
			        this.cm.setDefaultMaxPerRoute(20000);
			        this.httpclient=HttpClients.custom().setDefaultCookieStore(cookieStore).setSslcontext(sslContext).setConnectionManager(cm).build();
			        // Login needs the cookie store and client built above, because it clears the
			        // store and sends a request.
			        login();
			}
			catch(Exception e){
				throw new IOException(e);
			}
	}	
	
	protected void init(ProjectSettings settings) throws Exception {
		this.aaContext=settings.getAaUrl();		
		this.login_url=avContext+"security/hostSignon.do?hostSignOn=true&accela_select_language=en_US&action=signon&action=JSwitchLanguage&password=";
		// Every value is URL-encoded with FileUtil's charset. The password is sent twice, as
		// password and password1, and the username comes last.
		login_url+=URLEncoder.encode(password,FileUtil.getCharset())+"&password1="+URLEncoder.encode(password,FileUtil.getCharset())+"&servProvCode="+URLEncoder.encode(agency,FileUtil.getCharset())+"&submit.x=37&submit.y=12&successUrl=&switchLanguageForV360=false&username="+URLEncoder.encode(user,FileUtil.getCharset());
		maxnumberofTries=3;
		this.bypass302=false;
	}
	
	public void login() throws IOException {
		this.cookieStore.clear();
		String data=get(login_url);
		// The only accepted reply is this exact script body, compared ignoring case; any other
		// body fails the login.
		if(data.equalsIgnoreCase("<script>window.top.location='';</script>")==false){ 
				throw new IOException("Could not login to "+avContext+" using "+user);
		}
		getSchema();
	}
	
	public String testScript(String js) throws IOException{
		return execScript(js, false);
	}
	
	/**
	 * On an MSSQL database the script prints the catalog name followed by .dbo.; on other database
	 * types it prints nothing, so schema becomes empty. The result is never null, so the query
	 * runs again on each call.
	 */
	protected String getSchema() throws IOException{
		if(schema!=null){
			String js="var dbtype=com.accela.util.DBUtil.getDatabaseType()\n";
			js+="if(dbtype==\"MSSQL\"){var conn = null;\n";
			js+="try {\n";
			js+="\n";
			js+="\tvar conn = com.accela.aa.datamanager.DataManagerHelper.createConnection(null);\n";
			js+="var schema=conn.getCatalog();\n";
			js+="\n";
			js+="\taa.print(schema+'.dbo.');\n";
			js+="} catch (e) {\n";
			js+="} finally {\n";
			js+="\tcom.accela.util.JdbcUtils.closeConnection(conn);\n";
			js+="}}\n";
			schema=testScript(js);
			Console.info("working with Schema="+schema);
		}
		return schema;
	}
	
	private String get(String url) throws IOException {
		return get(url,true);
	}
	
	private String get(String url,boolean checkConnection) throws IOException {
		return sendRequest(new HttpGet(url),checkConnection);
	}

	/**
	 * Returns the first cookie whose name matches exactly, or null when none does.
	 */
	protected Cookie getCookie(String name){
		Cookie ret=null;
		for (Cookie c:cookieStore.getCookies()){
			if (c.getName().equals(name)==true){
				ret=c;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Both requests pass false for checkConnection, so they do not call back into aaConnect while
	 * the CFID cookie is still missing.
	 */
	protected void aaConnect() throws IOException {
		//try AA
		get(aaContext+"index.cfm?fuseaction=CheckUser",false);
		//try not to expire the password
		get(aaContext+"i18n/login/index.cfm?FUSEACTION=NonExpiredUser&user="+URLEncoder.encode(user.toUpperCase(),FileUtil.getCharset()),false);
	}
	
	public String sendRequest(HttpRequestBase method,boolean checkConnection) throws IOException {
		method.setHeader(new BasicHeader("Pragma","no-cache"));
		method.setHeader(new BasicHeader("Cache-Control","no-cache"));
		if(checkConnection==true){
			// Only URLs that start with aaContext need the CFID session cookie. If it is missing,
			// aaConnect sets it up before the request is sent.
			if(method.getURI().toString().startsWith(aaContext)){
				Cookie cfid=getCookie("CFID");
				if(cfid==null) aaConnect();
			}
		}
		String data="";
		CloseableHttpResponse res = null;
		try{
			res=httpclient.execute(method);
			HttpEntity entity= res.getEntity();
			data=EntityUtils.toString(entity);
			//relogin... some time session freeze
			if(data.contains("hostSignon.do")){
				if(data.toLowerCase().contains("invalid username or password.")){
					throw new AuthenticationException("Invalid Username or Password");
				}
				if(tries<20){
					tries++;
					cookieStore.clear();
					login();
					data=sendRequest(method,checkConnection);
				}
				else{
					throw new AuthenticationException("Failed to login with "+user);
				}
			}
			// This check is made on the outer response even after a retry. A 200 always passes, a
			// 302 passes only when bypass302 is set, and anything else throws with its status
			// line.
			if(res.getStatusLine().getStatusCode()==200 || (res.getStatusLine().getStatusCode()==302 && bypass302 ) ){
				EntityUtils.consume(entity);
			}
			else{
				throw new IOException(res.getStatusLine().toString());
			}
		}
		catch(ArrayIndexOutOfBoundsException | NoSuchElementException ex){//I miss some object
			if(tries<20){
				tries++;
				cookieStore.clear();
				login();
				data=sendRequest(method,checkConnection);
			}
			else{
				throw ex;
			}
		}
		catch(IOException e){
			e.printStackTrace();
			// An unknown host is rewrapped with a clearer message; other I/O errors pass through
			// as they are.
			if(e instanceof UnknownHostException){
				throw new IOException("Could not connect to Server: "+e.getMessage());
			}
			else{
				throw e;
			}
		} catch (AuthenticationException ex) {
			ex.printStackTrace();
			// Resetting the counter lets later calls retry again; the failure then reaches the
			// caller as an IOException.
			tries=0;
			throw new IOException(ex);
		}
		finally{
			// Closing the response frees its pooled connection, including when an exception
			// escapes.
			if(res!=null) res.close();
		}
		return data;
	}
	
	public String getLabel(){
		return avContext+" - "+user;
	}
	
	private String post(String url, ArrayList<NameValuePair> params) throws IOException{
		return post(url, params,true);
	}
	
	private String post(String url, ArrayList<NameValuePair> params,boolean checkConnection) throws IOException{
		HttpPost post=new HttpPost(url);
		if (params!=null) post.setEntity(new UrlEncodedFormEntity(params, FileUtil.getCharset()));
		return sendRequest(post,checkConnection);
	}
	
	private String getDataFromHtml(String data, String tagid) throws IOException{
		Document doc=Jsoup.parse(data);
		Element eltScriptText=doc.getElementById(tagid);
		if(eltScriptText==null) throw new IOException("Could not find tag with ID "+tagid);
		// Returns the element's form value, trimmed; a missing element throws rather than
		// returning null.
		return eltScriptText.val().trim();
	}
	
	/**
	 * Posts the script to the AA event manager's ScriptTest action. commit picks "Commit If
	 * Successful" or "Always Rollback", so testScript, which passes false, asks for a rollback.
	 * The output is read from the id_SCRIPT_OUTPUT field of the reply page.
	 */
	public String execScript(String js,boolean commit) throws IOException{
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		if(commit==true)
			params.add(new BasicNameValuePair("COMMIT_TRANSACTION","Commit If Successful"));
		else
			params.add(new BasicNameValuePair("COMMIT_TRANSACTION","Always Rollback"));
		params.add(new BasicNameValuePair("FUSEACTION","ScriptTest"));
		params.add(new BasicNameValuePair("SCRIPT_INITIALIZER",""));
		params.add(new BasicNameValuePair("SCRIPT_OUTPUT",""));
		params.add(new BasicNameValuePair("SCRIPT_TEXT",js));
		params.add(new BasicNameValuePair("x","19"));
		params.add(new BasicNameValuePair("y","6"));
		String url=aaContext+"i18n/admin/eventmanager/index.cfm";
		String data=post(url, params);
		return getDataFromHtml(data, "id_SCRIPT_OUTPUT");
	}
}
