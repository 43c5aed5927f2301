/*
 * Spreads incoming requests over a list of target URLs read at startup from a file named by the
 * SitesPool init parameter. A GET gets a 302 redirect to the chosen URL plus the incoming query. A
 * POST is instead forwarded: its parameters are re-encoded as a form body and sent with the
 * request headers and cookies, and the target's reply is copied back. getSite picks targets
 * round-robin under a lock object kept per pool path, and can pin a session to one site. init must
 * run first so the site list, pool path and lock exist.
 */
package com.lanbetra.redirect;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Implement redirection for GET and pass-through HTTP POST requests.
 */
public class Redirect extends HttpServlet
{
	static final String SITESPOOL = "SitesPool";
	static final String STICKSESSION = "StickSession";
	static final String VERSION = "ver. 2.9";
	static final String CPR = "&copy; <a href=\"mailto:info@vendor.example\">Examplesoft</a> 1999-2004 ";
	/**
	 * Caps the round-robin index, so with five sites listed only the first three are ever chosen.
	 */
	static final int LIMIT = 3;
	static final int BUFFER_SIZE = 8192;

	/**
	 * Static, so every instance of this servlet shares it, with one lock object per pool path.
	 */
	static Hashtable locks = new Hashtable();

	private ServletContext context;

	Vector sites = null; // list of sites
	String pool; // file with list of sites
	/**
	 * Index of the last site handed out; starting from 0, three sites are picked as 1, 2, 0, 1 and
	 * so on.
	 */
	int current = -1;

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
		context = config.getServletContext();
	 	System.out.println(CPR + VERSION);
		sites = new Vector(); // list of sites
		pool = null;
		current = 0;

        String path = getInitParameter(SITESPOOL);
        if (path != null)
		{
			pool = path;
			// The lock is registered before the file is read, so getSite can still synchronize if
			// reading fails.
			locks.put(pool,new Object());
			FileReader fr = null;
			try
			{
				// A relative path is resolved against the web application's root directory.
				fr = new FileReader(lookupFile(path));
				BufferedReader br = new BufferedReader(fr);
				String s;
				// Each trimmed line is one site URL; blank lines and lines starting with # or //
				// are skipped.
				while ( (s = br.readLine()) != null)
					if ((s = s.trim()).length() > 0 && s.charAt(0) != '#' && !s.startsWith("//"))
						sites.addElement(s);

				br.close();
				fr.close();
			} catch (Exception ex) {
				// On a read failure the sites read so far are kept; with none, getSite returns an
				// empty URL.
				try { if (fr != null) fr.close(); } catch (IOException e) {}
			}
        }
    }

	public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException
	{
		String url = getSite(req,"true".equals(getInitParameter(STICKSESSION)));

		String params = "";
		OutputStream resp_os = null;
		// The incoming query is appended only when the target has no '?' after its first
		// character.
		if (url.indexOf("?") <= 0) // there is no already a query
		{
			String query = req.getQueryString();
			if (query != null)
			{
				url += "?" + query;
			}
		}

		// read POST parameters and stream them to the target site
		try
		{
			// Builds the body from every value of every parameter: a=1, a=2 and b="x y" give
			// a=1&a=2&b=x+y, with names left unencoded.
			for (Enumeration en = req.getParameterNames(); en.hasMoreElements();)
			{
				String name = (String) en.nextElement();
				String[] values = req.getParameterValues(name);
				for (int i = 0; i < values.length; i++)
				{
					if (params.length() > 0)
						params += "&";
					params += name + "=" + URLEncoder.encode(values[i]);
				}
			}

			// Send POST output.
			URLConnection con = new URL(url).openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			for(Enumeration en = req.getHeaderNames();en.hasMoreElements();)
			{
				String name = (String)en.nextElement();
				// Content-Type is skipped, in any case, so that the form encoding set above is kept.
				if (!name.equalsIgnoreCase("Content-Type")) {
					con.setRequestProperty(name, req.getHeader(name));
				}
			}

			Cookie[] cookie = req.getCookies();
			if (cookie != null)
			{
				// Cookies are passed on as headers named Set-Cookie1, Set-Cookie2 and so on, one
				// per request cookie.
				for( int i = 1; i <= cookie.length; i++ )
				{
					//use cookie values from request
					con.setRequestProperty("Set-Cookie"+i, cookie[i-1].getName()+"="+cookie[i-1].getValue() );
				}
			}

			// The body must be fully written and closed before getInputStream, which sends the
			// request and waits for the reply.
			DataOutputStream printout = new DataOutputStream (con.getOutputStream ());
			printout.writeBytes (params);
			printout.flush ();
			printout.close ();

			// Get response data.
			InputStream con_is = con.getInputStream();

			// copy the content
			response.setContentType(con.getContentType());
			// Kept so the error handler reuses this stream, because getWriter after
			// getOutputStream throws IllegalStateException.
			resp_os = response.getOutputStream();
			try
			{
				rewriteStreams(con_is,resp_os);
			} finally {
				con_is.close();
			}
		} catch (Exception e) {

			//report to browser that we could not connect
      		response.setContentType ("text/html");
      		PrintWriter out = resp_os == null ? response.getWriter() : new PrintWriter(resp_os);
			out.println ("<html>");
			out.println ("<head>");
			out.println ("<title>Error message</title>");
			out.println ("</head>");
			out.println ("<body>");
			out.println ("<br><br>");
			out.println ("<font size=+1 face=\"Arial\">Could not connect to site " + escapeHtml(url) +"</font><br>");
			out.println ("<br><br>");
			out.println ("Load balance servlet " + CPR + VERSION);
			out.println ("</body>");
			out.println ("</html>");
			out.close();
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException
	{
		// sticking session
		String url = getSite(req,"true".equals(getInitParameter(STICKSESSION)));
		if (url.indexOf("?") <= 0) // there is no already a query
		{
			String query = req.getQueryString();
			if (query != null)
			{
				url += "?" + query;
			}
		}
		// Status 302 with a Location header; no body is written.
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Location",url);
	}

	public String getServletInfo()
	{
		return "Redirect: load balance for servlets (c) Examplesoft 1999-2007 " + VERSION;
	}

	/**
	 * Returns an empty string when no sites were loaded or no pool path was set. Because
	 * getSession() creates a session when none exists, the picked site is stored in it even when
	 * sticky is off.
	 */
	private String getSite(HttpServletRequest req, boolean sticky)
	{
		HttpSession session = req.getSession();
		if (sticky && session != null)
		{
			String site = (String) session.getAttribute(STICKSESSION);
			if (site != null)
				return site;
		}
		int size = 0;
		if ((size = sites.size()) == 0)
			return "";

		if (pool == null)
			return "";

		// The index update is guarded so concurrent requests never read and advance it at the same
		// time.
		synchronized(locks.get(pool))
		{
			current++;
			if (current >= size)
				current = 0;
			if (current >= LIMIT)
				current = 0;
			String site = (String)sites.elementAt(current);
			if (session != null)
				session.setAttribute(STICKSESSION, site);
			return site;
		}
	}

	private void rewriteStreams(InputStream cis, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int i = 0;
		// Copies until read returns 0 or -1; neither stream is closed here.
		while ((i = cis.read(buffer)) > 0)
			out.write(buffer,0,i);
	}

	private File lookupFile(String path)
	{
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(context.getRealPath("/"), path);
		return file;
	}

	// escape text for safe output into HTML
	private static String escapeHtml(String s)
	{
		// Null gives an empty string; "a<b" becomes "a&lt;b".
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
