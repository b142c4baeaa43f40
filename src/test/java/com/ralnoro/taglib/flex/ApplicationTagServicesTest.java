/*
 * Checks the flashvars ApplicationTag derives from the services in the web application context:
 * per-application settings, user preferences, registered component root URLs, DAV items and theme
 * files on disk. Each test fills the shared configuration, the rootUrls map, the preference map or
 * the temporary folder, renders the tag through TagTestSupport and parses the flashvars back out
 * of the written embed script. A test may render several times, and each later step builds on the
 * state the earlier ones left, for example adding a root URL to see whether it outranks the one
 * already registered.
 */
package com.ralnoro.taglib.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * The flashvars that the tag takes from the platform services in the web application context.
 */
public class ApplicationTagServicesTest extends TagTestSupport {
	/**
	 * Two themes where Dusk inherits from Base and overrides only the splash colour, so a
	 * Dusk-based theme is expected to take Base's splash assets but Dusk's colour.
	 */
	private static final String THEMES = "<Themes>"
			+ "<ApplicationTheme name='Base' splashAsset='splash.swf' splashBGColor='#112233'"
			+ " transitionSplashAsset='turn.swf' transitionSplashBGColor='#000000'/>"
			+ "<ApplicationTheme name='Dusk' inheritsFrom='Base' splashBGColor='#445566'/></Themes>";

	/**
	 * Handed to the configuration by reference in settings(), so entries put after that call still
	 * reach the tag on the next render.
	 */
	private Map<String, String> rootUrls = new HashMap<>();

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private void settings(String... pairs) {
		Properties settings = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			settings.setProperty(pairs[i], pairs[i + 1]);
		}
		// Each call replaces the whole "App" entry, the name given by the application-name init
		// parameter, so keys from an earlier call are dropped.
		configuration.setSettings(Collections.singletonMap("App", settings));
		configuration.setRootUrls(rootUrls);
	}

	private static String decoded(Map<String, String> vars, String name) throws Exception {
		// A flashvar that is absent gives null here, which makes decode throw rather than return
		// null.
		return URLDecoder.decode(vars.get(name), "UTF-8");
	}

	@Test
	public void settingsGiveTimeoutWarningAndRightToLeft() throws Exception {
		// The expected duration is the interval times 60 (5 gives 300, and 1 gives 60 in a later
		// test); ar_EG counts as right-to-left because its language "ar" is in the list.
		settings("App.SessionTimeoutWarningInterval", "5", "RTL.SupportedLocales", "he,ar");
		request.addPreferredLocale(new Locale("ar", "EG"));
		Map<String, String> vars = flashvars(render());
		assertEquals("300", vars.get("timeoutWarningDuration"));
		assertEquals("true", vars.get("localeIsRTL"));

		// This call drops RTL.SupportedLocales, so the same Arabic locale now gives false, and
		// turning the warning off forces a duration of 0 although the interval is still 5.
		settings("Policy.DisplaySessionTimeoutWarning", "false", "App.SessionTimeoutWarningInterval", "5");
		vars = flashvars(render());
		assertEquals("0", vars.get("timeoutWarningDuration"));
		assertEquals("false", vars.get("localeIsRTL"));
	}

	@Test
	public void preferencesGiveThemeAndFocus() throws Exception {
		// Even with no pairs this installs an empty settings object and the rootUrls map.
		settings();
		// Each preference key is expected to reach its flashvar as the same string, unchanged.
		preferenceValues.put("Flex.Theme.Default", "Dusk");
		preferenceValues.put("Flex.Application.InvertColors", "true");
		preferenceValues.put("Flex.Application.FocusAlpha", "0.5");
		preferenceValues.put("Flex.Application.FocusColor", "0xFF0000");
		preferenceValues.put("Flex.Application.FocusOverride", "false");
		preferenceValues.put("Flex.Application.FocusThickness", "3");
		Map<String, String> vars = flashvars(render());
		assertEquals("Dusk", vars.get("theme"));
		assertEquals("true", vars.get("invertColors"));
		assertEquals("0.5", vars.get("focusAlpha"));
		assertEquals("0xFF0000", vars.get("focusColor"));
		assertEquals("false", vars.get("focusOverride"));
		assertEquals("3", vars.get("focusThickness"));
	}

	@Test
	public void webdocPrefersHelpViewer93ThenUnversionedThen92() throws Exception {
		settings();
		rootUrls.put("Flex Application Themes", "http://host/themes");
		rootUrls.put("Help Viewer Meta Config 9.2", "http://host/help92");
		Map<String, String> vars = flashvars(render());
		assertEquals("http://host/themes", decoded(vars, "themesURI"));
		assertEquals("http://host/help92", decoded(vars, "webdocBaseURL"));

		rootUrls.put("Help Viewer for Midtier App", "http://host/help");
		assertEquals("http://host/help", decoded(flashvars(render()), "webdocBaseURL"));

		rootUrls.put("Help Viewer for Midtier App 9.3", "http://host/help93");
		assertEquals("http://host/help93", decoded(flashvars(render()), "webdocBaseURL"));
	}

	@Test
	public void davGivesGlobalDefaultThemeAndCustomThemesURI() throws Exception {
		settings();
		rootUrls.put("Theme Designer for Flex", "http://host/designer");
		Map<String, String> vars = flashvars(render());
		assertNull(vars.get("globalDefaultTheme"));
		assertNull(vars.get("customThemesURI"));

		// The dav folder is the DAV service's folder set up in TagTestSupport; the Enabled item is
		// empty, so only its presence matters.
		file("dav/FlexCustomThemes/GlobalDefaultTheme", "Dusk");
		file("dav/FlexCustomThemes/Enabled", "");
		vars = flashvars(render());
		assertEquals("Dusk", vars.get("globalDefaultTheme"));
		// With no theme preference set, the global default is expected to become the theme as
		// well.
		assertEquals("Dusk", vars.get("theme"));
		// The custom themes URI is the designer's root URL with the servlet path appended.
		assertEquals("http://host/designer/CustomThemeDavServlet", decoded(vars, "customThemesURI"));
	}

	@Test
	public void pageGivenGlobalDefaultThemeBecomesTheTheme() throws Exception {
		settings();
		tag.setFlashvars("globalDefaultTheme=Dusk");
		assertEquals("Dusk", flashvars(render()).get("theme"));
	}

	@Test
	public void refusedSiteLicenceLeavesTheOtherFlashvars() throws Exception {
		// No site flashvars are expected with the validation service registered in TagTestSupport,
		// while the settings and preference flashvars still appear beside that outcome.
		settings("App.SessionTimeoutWarningInterval", "1");
		preferenceValues.put("Flex.Theme.Default", "Dusk");
		Map<String, String> vars = flashvars(render());
		assertFalse(vars.containsKey("siteName"));
		assertFalse(vars.containsKey("siteNumber"));
		assertFalse(vars.containsKey("siteExpireDate"));
		assertEquals("60", vars.get("timeoutWarningDuration"));
		assertEquals("Dusk", vars.get("theme"));
	}

	@Test
	public void splashIsInheritedThroughCustomAndDefaultThemes() throws Exception {
		settings();
		// file() returns the temporary root as a file URL, so one base serves both root URLs:
		// "/themes" finds themes/3.5/Themes.xml and "/designer" plus the servlet path finds the
		// custom Themes.xml.
		String themes = file("themes/3.5/Themes.xml", THEMES);
		file("designer/CustomThemeDavServlet/Themes.xml", "<Themes><ApplicationTheme name='Mine' inheritsFrom='Dusk'/></Themes>");
		file("dav/FlexCustomThemes/Enabled", "");
		rootUrls.put("Flex Application Themes", themes + "/themes");
		rootUrls.put("Theme Designer for Flex", themes + "/designer");
		// Mine inherits from Dusk, which inherits from Base: Mine sets nothing, so the colour
		// comes from Dusk and the splash asset from Base.
		preferenceValues.put("Flex.Theme.Default", "Mine");
		String out = render();
		Map<String, String> vars = flashvars(out);
		// Expected URL: themes root, then 3.5/ApplicationThemes, then the theme that declares the
		// asset, then the asset file.
		assertEquals(themes + "/themes/3.5/ApplicationThemes/Base/splash.swf", vars.get("externalSplashScreenURL"));
		assertEquals("#445566", vars.get("splashBGColor"));
		// With no page colour given, the splash colour is also expected as the bgcolor embed
		// parameter.
		assertTrue(out.contains("params.bgcolor = \"#445566\";"));

		// The same tag instance keeps its attributes between renders; the flag switches to the
		// transition asset and colour, both declared only by Base.
		tag.setUseTransitionSplashScreen(true);
		vars = flashvars(render());
		assertEquals(themes + "/themes/3.5/ApplicationThemes/Base/turn.swf", vars.get("externalSplashScreenURL"));
		assertEquals("#000000", vars.get("splashBGColor"));
	}

	@Test
	public void pageGivenBgColorKeepsItsColour() throws Exception {
		settings();
		rootUrls.put("Flex Application Themes", file("themes/3.5/Themes.xml", THEMES) + "/themes");
		preferenceValues.put("Flex.Theme.Default", "Dusk");
		// A page colour is expected to stay the bgcolor and to suppress splashBGColor, while the
		// splash asset is still taken from Base.
		tag.setBgColor("#FFFFFF");
		String out = render();
		assertTrue(out.contains("params.bgcolor = \"#FFFFFF\";"));
		assertNull(flashvars(out).get("splashBGColor"));
		assertTrue(flashvars(out).get("externalSplashScreenURL").endsWith("/Base/splash.swf"));
	}
}
