/*
 * Tests a redirect servlet by running it in embedded Jetty on a loopback port, either as the
 * packaged webapp or as a bare servlet given a temporary pool file and a StickSession init
 * parameter. GET tests send requests without following redirects and compare the Location headers
 * in order. POST tests start loopback HttpServer sites on ports 8081 to 8083, with this class as
 * their handler, and check the echoed answer that comes back through the servlet. The stop method
 * tears down Jetty and any sites after each test.
 */
package com.lanbetra.redirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs Redirect in embedded Jetty; the pool sites are played by loopback HTTP servers.
 */
public class RedirectTest implements HttpHandler
{
	Server server;
	String base;
	/**
	 * Holds HttpServer objects; only the POST pass-through test fills it, so stop loops zero times
	 * elsewhere.
	 */
	Vector sites = new Vector();

	@After
	public void stop() throws Exception
	{
		server.stop();
		for (int i = 0; i < sites.size(); i++)
			((HttpServer) sites.elementAt(i)).stop(0);
	}

	// boots src/main/webapp, with its own web.xml and pool file
	void startWebapp() throws Exception
	{
		start(new WebAppContext("src/main/webapp", "/"));
	}

	// runs the servlet with a pool file of the given lines, or with no such file
	void startServlet(String lines, String sticky) throws Exception
	{
		// When lines is null, the temp file is deleted at once, so the servlet gets the path of a
		// file that does not exist.
		File pool = File.createTempFile("sites", ".txt");
		pool.deleteOnExit();
		if (lines == null)
			pool.delete();
		else
			Files.write(pool.toPath(), lines.getBytes());
		// Session support is needed because the sticky test reads a Set-Cookie header from the
		// first response.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = context.addServlet(Redirect.class, "/*");
		holder.setInitParameter("SitesPool", pool.getAbsolutePath());
		holder.setInitParameter("StickSession", sticky);
		start(context);
	}

	void start(Handler handler) throws Exception
	{
		// Stopping the old server lets one test call startServlet twice with different settings.
		if (server != null)
			server.stop();
		// Port 0 picks a free port, and the next line reads the real port back for base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(handler);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	// the Location of each of n GETs; with keepSession the first session cookie is sent back
	String[] locations(String path, int n, boolean keepSession) throws IOException
	{
		String[] result = new String[n];
		String cookie = null;
		for (int i = 0; i < n; i++)
		{
			HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
			// Without this, the 302 would be followed and the Location header could not be
			// checked.
			con.setInstanceFollowRedirects(false);
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie);
			assertEquals(302, con.getResponseCode());
			result[i] = con.getHeaderField("Location");
			if (keepSession && cookie == null)
				cookie = con.getHeaderField("Set-Cookie").split(";")[0];
		}
		return result;
	}

	HttpURLConnection post(String path, String form) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Setting output on makes HttpURLConnection send the request as a POST.
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes());
		out.close();
		assertEquals(200, con.getResponseCode());
		return con;
	}

	static String body(HttpURLConnection con) throws IOException
	{
		return new String(con.getInputStream().readAllBytes());
	}

	// a pool site: answers with its port, the request line's target and the body it got
	public void handle(HttpExchange ex) throws IOException
	{
		// For example, a POST to site 8082 with target /?q=7 yields "8082 POST /?q=7 " followed by
		// the body it received.
		byte[] answer = (ex.getLocalAddress().getPort() + " " + ex.getRequestMethod() + " "
			+ ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
		ex.getResponseHeaders().set("Content-Type", "text/x-site");
		ex.sendResponseHeaders(200, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	@Test
	public void getRedirectsInRotationWithQuery() throws Exception
	{
		startWebapp();
		// Four GETs wrap around a three-site pool starting at 8082, and the request query is
		// copied onto each target.
		assertArrayEquals(new String[] {"http://localhost:8082/?x=1", "http://localhost:8083/?x=1",
			"http://localhost:8081/?x=1", "http://localhost:8082/?x=1"}, locations("/any?x=1", 4, false));
	}

	@Test
	public void stickySessionKeepsSite() throws Exception
	{
		startServlet("http://localhost:1/a\nhttp://localhost:1/b\n", "true");
		// With sticking on and the cookie sent back, every request keeps the site chosen first.
		assertArrayEquals(new String[] {"http://localhost:1/b", "http://localhost:1/b", "http://localhost:1/b"},
			locations("/", 3, true));
		// without StickSession the same client rotates
		startServlet("http://localhost:1/a\nhttp://localhost:1/b\n", "false");
		assertArrayEquals(new String[] {"http://localhost:1/b", "http://localhost:1/a", "http://localhost:1/b"},
			locations("/", 3, true));
	}

	@Test
	public void postPassesFormThroughToSite() throws Exception
	{
		// These fixed ports match the localhost sites that the webapp redirects to.
		for (int port = 8081; port <= 8083; port++)
		{
			HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			site.createContext("/", this);
			site.start();
			sites.addElement(site);
		}
		startWebapp();
		// every value of a field is passed on
		HttpURLConnection con = post("/?q=7", "a=1&b=1%262&b=3");
		assertEquals("text/x-site", con.getContentType());
		// The query stays in the target and is also prepended to the body, while the encoded %26
		// and both b values pass through unchanged.
		assertEquals("8082 POST /?q=7 q=7&a=1&b=1%262&b=3", body(con));
	}

	@Test
	public void postToUnreachableSiteShowsErrorPage() throws Exception
	{
		startWebapp();
		// No sites are running here, so the servlet answers 200 with an HTML page, and the & in
		// the URL is escaped as &amp;.
		HttpURLConnection con = post("/?q=7&r=8", "a=1");
		assertTrue(con.getContentType().startsWith("text/html"));
		assertTrue(body(con).contains("Could not connect to site http://localhost:8082/?q=7&amp;r=8</font>"));
	}

	@Test
	public void poolRules() throws Exception
	{
		// blank, '#' and '//' lines are no sites, and only the first LIMIT sites are picked
		startServlet("# sites\n\n// more\n http://localhost:1/a \nhttp://localhost:1/b\nhttp://localhost:1/c\n"
			+ "http://localhost:1/d\nhttp://localhost:1/e\n", "false");
		// The cycle b, c, a shows that only three sites are kept, and the padded line still
		// matches after trimming.
		assertArrayEquals(new String[] {"http://localhost:1/b", "http://localhost:1/c", "http://localhost:1/a",
			"http://localhost:1/b"}, locations("/", 4, false));
		// a site URL with its own query keeps it
		startServlet("http://localhost:1/app?k=v\n", "false");
		// The request query x=1 is not added when the site URL has its own query.
		assertEquals("http://localhost:1/app?k=v", locations("/?x=1", 1, false)[0]);
		// no readable pool: an empty URL
		startServlet(null, "false");
		assertEquals("", locations("/", 1, false)[0]);
	}
}
