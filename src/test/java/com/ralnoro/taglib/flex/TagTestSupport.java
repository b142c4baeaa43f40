/*
 * Runs ApplicationTag the way a JSP container would, against Spring's mock servlet objects and a
 * web application context holding the services the tag looks up. Setup fills the context and the
 * request once per test; tests then change the shared fields and call render, which builds a fresh
 * response and page context, runs the tag with any nested tags as its body and returns the written
 * text. flashvars() parses that text, and file() writes files under a temporary folder that serves
 * both as the DAV folder and as a file URL base.
 */
package com.ralnoro.taglib.flex;

import com.ralnoro.svcs.config.client.ConfigurationService;
import com.ralnoro.svcs.dav.client.DAVContentService;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.validation.client.SystemValidationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Drives ApplicationTag as a container does, with the stand-ins in a web application context.
 */
public abstract class TagTestSupport {
	/**
	 * A fresh folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected MockServletContext servletContext = new MockServletContext();
	protected MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
	/**
	 * Created anew in each render so headers and content from an earlier render do not carry over.
	 */
	protected MockHttpServletResponse response;
	/**
	 * One instance is registered under two bean names, serving as both configuration service and
	 * URL generator.
	 */
	protected ConfigurationService configuration = new ConfigurationService();
	/**
	 * Handed to the preferences bean by reference, so values put by a test after setup still reach
	 * the tag.
	 */
	protected Map<String, String> preferenceValues = new HashMap<>();
	protected ApplicationTag tag = new ApplicationTag();

	@Before
	public void setUpContainer() {
		servletContext.addInitParameter("application-name", "App");
		request.setContextPath("/ctx");
		request.addHeader("User-Agent", "Mozilla/5.0 Firefox/115.0");
		SASPreferences preferences = new SASPreferences();
		preferences.setPreferences(preferenceValues);
		DAVContentService dav = new DAVContentService();
		// The trailing slash makes createRelative resolve items inside dav; without it, a relative
		// path replaces the last segment and resolves beside it.
		dav.setFolder(new FileSystemResource(folder.getRoot().getPath() + "/dav/"));

		GenericWebApplicationContext ac = new GenericWebApplicationContext(servletContext);
		ac.getBeanFactory().registerSingleton("systemValidationService", new SystemValidationService());
		ac.getBeanFactory().registerSingleton("svcs.configurationService", configuration);
		ac.getBeanFactory().registerSingleton("svcs.urlGenerator", configuration);
		ac.getBeanFactory().registerSingleton("preferences", preferences);
		ac.getBeanFactory().registerSingleton("davContentService", dav);
		// A GenericWebApplicationContext refuses getBean until refreshed, so this must come before
		// the context is published.
		ac.refresh();
		// Published under the standard root attribute, where WebApplicationContextUtils looks on
		// this servlet context.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ac);
		tag.setSwf("App");
	}

	/** Runs the tag with the nested tags as its body and returns what it wrote. */
	protected String render(NameValueTag... body) throws Exception {
		response = new MockHttpServletResponse();
		MockPageContext pageContext = new MockPageContext(servletContext, request, response);
		tag.setPageContext(pageContext);
		// The return value is ignored; the nested tags are always run as the body.
		tag.doStartTag();
		for (NameValueTag nested : body) {
			nested.setPageContext(pageContext);
			// Without the parent, findAncestorWithClass in NameValueTag finds nothing and addTo
			// receives null.
			nested.setParent(tag);
			nested.doStartTag();
		}
		tag.doEndTag();
		// Called as a container does after doEndTag; the same tag instance is reused by later
		// renders in a test.
		tag.doFinally();
		return response.getContentAsString();
	}

	/** The flashvars that the embed script passes, as written. */
	protected static Map<String, String> flashvars(String out) {
		// "." does not match line breaks, so the value ends at the last quote and semicolon on the
		// line; only the first match is read, and output with no match gives an empty map.
		Matcher m = Pattern.compile("params.flashvars = \"(.*)\";").matcher(out);
		Map<String, String> vars = new HashMap<>();
		if (m.find()) {
			for (String pair : m.group(1).split("&")) {
				int i = pair.indexOf('=');
				// Values stay as written, still URL-encoded where the tag encoded them; a pair
				// without "=" makes indexOf give -1 and substring throw.
				vars.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return vars;
	}

	/** Writes a file under the test folder and returns its folder as a file URL. */
	protected String file(String path, String content) throws Exception {
		File f = new File(folder.getRoot(), path);
		// Creates any missing parent folders so nested paths can be written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// Returns the folder root, not the file, so callers append their own paths to form root
		// URLs.
		return "file:" + folder.getRoot().getPath();
	}
}
