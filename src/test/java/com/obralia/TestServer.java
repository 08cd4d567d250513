package com.obralia;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/** Runs the webapp (and test contexts) in Jetty on loopback, and sends requests to it. */
public class TestServer
{
	public final Server server = new Server();
	public final String url;

	public TestServer(ContextHandler... handlers) throws Exception
	{
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new ContextHandlerCollection(handlers));
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort();
	}

	/**
	 * The webapp as src/main/webapp and its web.xml make it, at /pgi; context-params given as
	 * name, value, ... take the place of web.xml's.
	 */
	public static WebAppContext webApp(String... contextParams) throws IOException
	{
		WebAppContext context = new WebAppContext("src/main/webapp", "/pgi");
		// Parent-first loading lets the webapp use the classes already on the test classpath. The
		// startup flag makes a failing webapp abort server.start instead of leaving the context
		// unavailable.
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		if (contextParams.length > 0)
		{
			StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">");
			// Names and values are written into the XML unescaped and must come in pairs; an odd
			// count throws ArrayIndexOutOfBoundsException at i + 1.
			for (int i = 0; i < contextParams.length; i += 2)
				xml.append("<context-param><param-name>").append(contextParams[i]).append("</param-name><param-value>")
					.append(contextParams[i + 1]).append("</param-value></context-param>");
			Path override = Files.createTempFile("override-web", ".xml");
			Files.writeString(override, xml.append("</web-app>"));
			context.setOverrideDescriptor(override.toString());
		}
		return context;
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	public HttpResponse<String> get(String path) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(url + path)).GET());
	}

	/** POSTs a form of name, value, name, value, ... */
	public HttpResponse<String> post(String path, String... nameValues) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			// Each name and value is URL-encoded in UTF-8, with & only between pairs, so the pair
			// a b and x&y becomes a+b=x%26y.
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return send(HttpRequest.newBuilder(URI.create(url + path))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		// Each request gets a new HttpClient; its default does not follow redirects, so tests see
		// 3xx answers as they are.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
