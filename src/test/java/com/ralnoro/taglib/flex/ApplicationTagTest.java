/*
 * Checks the markup ApplicationTag writes and the flashvars it takes from its own attributes, the
 * request, the session and session objects, with the tag rendered through TagTestSupport. Tests
 * set tag attributes, request parameters, headers or session attributes, render, then inspect the
 * response headers, the raw output, or the flashvars parsed from the embed script. Some tests
 * render twice with the same tag and request, changing one input in between to show a fallback or
 * a per-browser branch.
 */
package com.ralnoro.taglib.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.framework.commons.util.BackToLink;
import com.ralnoro.framework.commons.util.Breadcrumbs;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The markup and the flashvars that the tag takes from the page, the request and the session.
 */
public class ApplicationTagTest extends TagTestSupport {

	@Test
	public void writesHeadersStylesLoaderAndEmbedMarkup() throws Exception {
		// Only the swf name "App" from the test setup is set, so every check here is a default.
		String out = render();
		assertEquals("no-cache,no-store,must-revalidate", response.getHeader("Cache-Control"));
		assertEquals("no-cache", response.getHeader("Pragma"));
		assertEquals("requiresActiveX=true", response.getHeader("X-UA-Compatible"));
		assertTrue(out.contains("background-color: #002049}"));
		assertTrue(out.contains("src=\"/ctx/scripts/swfobject.js\""));
		assertTrue(out.contains("<link rel=\"shortcut icon\" href=\"/ctx/images/favicon.ico\"/>"));
		assertTrue(out.contains("This application requires Adobe Flash Player version 11.1.0 or later."));
		assertTrue(out.contains(">Get Adobe Flash Player</a>"));
		// The container id is "flashContent" followed by a generated number, and width and height
		// default to 100%.
		assertTrue(out.matches("(?s).*swfobject.embedSWF\\(\"App.swf\", \"flashContent\\d+\",\"100%\",\"100%\",\"11.1.0\",\"/ctx/expressInstall.swf\".*"));
		assertTrue(out.contains("attributes.id = \"App\";"));
		assertTrue(out.contains("<param name=\"movie\" value=\"App.swf\" />"));
		assertTrue(out.contains("This application requires JavaScript and Adobe Flash Player version 11.1.0 or later."));
	}

	@Test
	public void attributesTurnOffAndRedirectTheMarkup() throws Exception {
		// Each flag turns off its part of the output; basePath replaces the context path in the
		// script URLs, and baseSwfPath prefixes the swf.
		tag.setWriteNoCacheHeaders(false);
		tag.setWriteGlobalStyles(false);
		tag.setWriteFavicon(false);
		tag.setBasePath("/base");
		tag.setBaseSwfPath("swf/");
		// "Main.swf" is expected unchanged, while the setup's "App" became "App.swf", so the
		// suffix is expected only when it is missing.
		tag.setSwf("Main.swf");
		// The application name becomes attributes.id; without it the first test expects the swf
		// name "App".
		tag.setApplication("main");
		tag.setWidth("800");
		tag.setHeight("600");
		tag.setVersionMajor(10);
		tag.setVersionMinor(2);
		// The three version parts are joined with dots, 10, 2 and 3 giving "10.2.3".
		tag.setVersionRevision(3);
		String out = render();
		assertNull(response.getHeader("Cache-Control"));
		assertFalse(out.contains("<style"));
		assertFalse(out.contains("favicon"));
		assertTrue(out.contains("src=\"/base/scripts/swfobject.js\""));
		assertTrue(out.contains("embedSWF(\"swf/Main.swf\""));
		assertTrue(out.contains("\"800\",\"600\",\"10.2.3\",\"/base/expressInstall.swf\""));
		assertTrue(out.contains("attributes.id = \"main\";"));
	}

	@Test
	public void flashvarsAttributeWinsOverComputedValues() throws Exception {
		// Pairs split on "&"; "debug" is expected to come back with an empty value, and the given
		// locale is expected to win over the request's.
		tag.setFlashvars("contextPath=/given&debug&locale=fr_CA");
		Map<String, String> vars = flashvars(render());
		assertEquals("/given", vars.get("contextPath"));
		assertEquals("", vars.get("debug"));
		assertEquals("fr_CA", vars.get("locale"));
		// The locale flashvar is also expected in the session as a Locale, so "fr_CA" becomes
		// CANADA_FRENCH.
		assertEquals(Locale.CANADA_FRENCH, request.getSession().getAttribute("sas_flex_session_locale"));
	}

	@Test
	public void requestAndSessionGiveTheirFlashvars() throws Exception {
		request.addPreferredLocale(Locale.CANADA_FRENCH);
		request.getSession().setMaxInactiveInterval(900);
		Map<String, String> vars = flashvars(render());
		assertEquals("false", vars.get("enhancedContextMenu"));
		assertEquals("false", vars.get("accessibilityActive"));
		assertEquals("fr_CA", vars.get("locale"));
		assertEquals(Locale.CANADA_FRENCH, request.getSession().getAttribute("sas_flex_session_locale"));
		assertEquals("/ctx", vars.get("contextPath"));
		// The session's maximum inactive interval is expected to pass through unchanged as
		// seconds.
		assertEquals("900", vars.get("timeoutMaxInactiveInterval"));
		// Built from the mock request's scheme, server name and port (localhost and 80 by
		// default), the context path and TimedOut.jsp, then URL-encoded.
		assertEquals("http://localhost:80/ctx/TimedOut.jsp", URLDecoder.decode(vars.get("timeoutURL"), "UTF-8"));
		// No security context is in the session, so no username flashvar is expected.
		assertNull(vars.get("username"));
	}

	@Test
	public void localeRequestParameterIsKeptInTheSession() throws Exception {
		// The locale parameter is expected to reach the session as a Locale even though no
		// preferred locale is set.
		request.setParameter("locale", "de_CH");
		request.setParameter("accessibilityActive", "true");
		Map<String, String> vars = flashvars(render());
		assertEquals("true", vars.get("accessibilityActive"));
		assertEquals(new Locale("de", "CH"), request.getSession().getAttribute("sas_flex_session_locale"));
	}

	@Test
	public void signedInUserGivesNameIdAndCapabilities() throws Exception {
		Map<String, Set<String>> granted = new HashMap<>();
		granted.put("App", Collections.singleton("Edit"));
		// Share is granted only through this group context, which UserContext merges in only when
		// inherited capabilities are asked for.
		UserContext group = new UserContext(Collections.singletonMap("Extra", Collections.singleton("Share")), null);
		request.getSession().setAttribute("waf_security", new SecurityContext("ann", "u7"));
		request.getSession().setAttribute("sasRemote.UserContext_s", new UserContext(granted, group));
		// Adds "Extra" beside the application's own component "App", so the JSON is expected to
		// hold one array for each.
		tag.setAdditionalCapabilitiesSoftwareComponent("Extra");
		Map<String, String> vars = flashvars(render());
		assertEquals("ann", vars.get("username"));
		assertEquals("u7", vars.get("userid"));
		JSONObject capabilities = new JSONObject(URLDecoder.decode(vars.get("SASCapabilities"), "UTF-8"));
		assertEquals("[\"Edit\"]", capabilities.getJSONArray("App").toString());
		assertEquals("[\"Share\"]", capabilities.getJSONArray("Extra").toString());
	}

	@Test
	public void backLinksComeFromTheBreadcrumbsElseFromTheSessionRequest() throws Exception {
		tag.setBackLinksEnabled(true);
		Stack<Breadcrumbs> stack = new Stack<>();
		// Only the first link of the top breadcrumbs is expected; its ampersands and quotes
		// survive URL encoding.
		stack.push(new Breadcrumbs(Arrays.asList(new BackToLink("Home & \"away\"", "/home?a=1&b=2"), new BackToLink("Up", "/up"))));
		request.getSession().setAttribute("sas.framework.BackURLStack", stack);
		Map<String, String> vars = flashvars(render());
		assertEquals("Home & \"away\"", URLDecoder.decode(vars.get("backLinksLabel"), "UTF-8"));
		assertEquals("/home?a=1&b=2", URLDecoder.decode(vars.get("backLinksURL"), "UTF-8"));

		// With the back stack gone, the first entry of each list in the request's session-request
		// map is expected instead.
		request.getSession().removeAttribute("sas.framework.BackURLStack");
		Map<String, Object> sessionRequest = new HashMap<>();
		sessionRequest.put("saspfs_request_backlabel_list", Arrays.asList("Portal"));
		sessionRequest.put("saspfs_request_backurl_list", Arrays.asList("/portal?tab=2&x=1"));
		sessionRequest.put("saspfs_request_backdescription_list", Arrays.asList("Back & forth"));
		request.setAttribute("saspfs_sessionrequest", sessionRequest);
		vars = flashvars(render());
		// Compared without decoding because a single plain word is unchanged by URL encoding.
		assertEquals("Portal", vars.get("backLinksLabel"));
		assertEquals("/portal?tab=2&x=1", URLDecoder.decode(vars.get("backLinksURL"), "UTF-8"));
		assertEquals("Back & forth", URLDecoder.decode(vars.get("backLinksDescription"), "UTF-8"));
	}

	@Test
	public void enhancedContextMenuWritesReloadLinkWrapperAndRightClick() throws Exception {
		tag.setEnhancedContextMenuEnabled(true);
		request.setRequestURI("/ctx/page.jsp");
		request.setParameter("q", "a b");
		String out = render();
		// The reload link is the request URI, the query with the space encoded as "+", and
		// accessibilityActive=true, with the ampersand escaped as &amp; in HTML.
		assertTrue(out.contains("<a href=\"/ctx/page.jsp?q=a+b&amp;accessibilityActive=true\"> Reload this page in accessible mode</a>"));
		assertTrue(out.contains("#reload a {"));
		// The backreference requires the wrapper div and the RightClick call to use the same
		// generated number.
		assertTrue(out.matches("(?s).*<div id=\"flashContentWrapper(\\d+)\".*new RightClick\\(\"App\",\"flashContentWrapper\\1\"\\).*"));
		assertTrue(out.contains("/ctx/scripts/rightClick.js"));
		// The context menu is expected to force an opaque wmode, as an embed parameter and as a
		// flashvar.
		assertTrue(out.contains("params.wmode = \"opaque\";"));
		assertEquals("opaque", flashvars(out).get("wmode"));
		assertEquals("true", flashvars(out).get("enhancedContextMenu"));
	}

	@Test
	public void accessibleModeWritesNoContextMenu() throws Exception {
		tag.setEnhancedContextMenuEnabled(true);
		request.setParameter("accessibilityActive", "true");
		String out = render();
		assertFalse(out.contains("RightClick"));
		assertFalse(out.contains("id=\"reload\""));
		assertFalse(out.contains("wmode"));
		assertFalse(out.contains("mouseWheel"));
	}

	@Test
	public void mouseWheelIsForwardedPerBrowser() throws Exception {
		// The value carries its own quotes because parameters are written as script literals, as
		// params.wmode = "opaque" shows.
		tag.addParameter("wmode", "\"opaque\"");
		String out = render();
		// The Firefox user agent from the test setup is expected to get the DOMMouseScroll
		// listener.
		assertTrue(out.contains("window.addEventListener( 'DOMMouseScroll', sas_mouseWheelHandler_flashContent"));
		assertEquals("true", flashvars(out).get("mouseWheelHandlerEnabled"));

		request.removeHeader("User-Agent");
		request.addHeader("User-Agent", "Mozilla/5.0 Chrome/120.0");
		tag.addParameter("wmode", "\"opaque\"");
		// A Chrome user agent is expected to get the mousewheel listener instead.
		assertTrue(render().contains("window.addEventListener( 'mousewheel', sas_mouseWheelHandler_flashContent"));

		request.removeHeader("User-Agent");
		request.addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)");
		tag.addParameter("wmode", "\"opaque\"");
		out = render();
		assertFalse(out.contains("sas_mouseWheelHandler"));
		// For an MSIE 8 user agent neither the handler nor its flashvar is expected.
		assertNull(flashvars(out).get("mouseWheelHandlerEnabled"));
	}

	@Test
	public void browserUnloadWarningWritesItsScript() throws Exception {
		tag.setBrowserUnloadWarningEnabled(true);
		String out = render();
		// The page's unload handler is expected to ask the embedded application, found by its id
		// "App", whether to warn.
		assertTrue(out.contains("window.addEventListener( 'beforeunload', on_before_unload, true );"));
		assertTrue(out.contains("document.getElementById('App').browserUnloadWarningEnabled();"));
		assertEquals("true", flashvars(out).get("browserUnloadWarningEnabled"));
	}
}
