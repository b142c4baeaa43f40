/*
 * Renders, at the end tag, the HTML and JavaScript that embed a Flex SWF in a JSP page through
 * swfobject, with a noscript object fallback. doStartTag splits the flashvars attribute into
 * flashvarsMap. doEndTag sets response headers, writes styles and helper scripts and the container
 * divs, and calls getFlashvarsString. That method fills in each flashvar the page did not supply,
 * from the request, session, Spring beans, preferences, DAV content and theme XML, and then joins
 * the map into one string. parseThemeXML follows theme inheritance to find a splash asset and
 * background color, and it may replace bgColor before doEndTag writes it. doFinally clears per-use
 * state but keeps attribute values, while release restores every default.
 */
package com.ralnoro.taglib.flex;

import com.ralnoro.flex.capabilities.CapabilitiesUtil;
import com.ralnoro.framework.commons.util.BackToLink;
import com.ralnoro.framework.commons.util.Breadcrumbs;
import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.dav.client.ContentDTO;
import com.ralnoro.svcs.dav.client.DAVContentServiceInterface;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.validation.client.SASSite;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;
import com.ralnoro.svcs.webapp.util.ServletUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TryCatchFinally makes the container call doCatch on a body exception and doFinally after each
 * use, so per-use maps are cleared even when rendering fails.
 */
public class ApplicationTag extends BodyTagSupport implements TryCatchFinally {
	private static final long serialVersionUID = 7310760674824120896L;
	//Constants
	private static final String RB_KEY = "ApplicationTag."; //$NON-NLS-1$

	/**
	 * Defaults for the required player version, which doEndTag joins with versionRevision into a
	 * string such as "11.1.0" and passes to swfobject and the fallback text.
	 */
	public static final int FLASH_PLAYER_MAJOR_VERSION = 11;
	public static final int FLASH_PLAYER_MINOR_VERSION = 1;
	/**
	 * Inserted as a path segment when the out-of-box themes are read, giving themesURI +
	 * "/3.5/Themes.xml" and splash URLs under themesURI + "/3.5/ApplicationThemes/".
	 */
	public static final String THEMES_VERSION = "3.5";
	/**
	 * Attribute names read from ApplicationTheme elements; the transition pair is used instead
	 * when useTransitionSplashScreen is set or a back link was found.
	 */
	public static final String SPLASH_ASSET = "splashAsset";
	public static final String SPLASH_BG_COLOR = "splashBGColor";
	public static final String TRANSITION_SPLASH_ASSET = "transitionSplashAsset";
	public static final String TRANSITION_SPLASH_BG_COLOR = "transitionSplashBGColor";

	//Flash Var Names
	public static final String ACCESSIBILITY_ACTIVE_FLASHVAR          = "accessibilityActive";
	/**
	 * Keys of flashvarsMap. For most of them a value given in the flashvars attribute stops
	 * getFlashvarsString from computing its own.
	 */
	public static final String APPLICATION_NAME_FLASHVAR              = "applicationName";
	public static final String BACK_LINKS_LABEL_FLASHVAR              = "backLinksLabel";
	public static final String BACK_LINKS_URL_FLASHVAR                = "backLinksURL";
	public static final String BACK_LINKS_DESCRIPTION_FLASHVAR        = "backLinksDescription";
	public static final String BROWSER_UNLOAD_WARNING_ENABLED_FLASHVAR= "browserUnloadWarningEnabled";
	public static final String CONTEXT_PATH_FLASHVAR                  = "contextPath";
	public static final String CUSTOM_THEMES_URI_FLASHVAR             = "customThemesURI";
	public static final String ENHANCED_CONTEXTMENU_FLASHVAR          = "enhancedContextMenu";
	public static final String EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR    = "externalSplashScreenURL";
	public static final String FOCUS_ALPHA_FLASHVAR                   = "focusAlpha";
	public static final String FOCUS_COLOR_FLASHVAR                   = "focusColor";
	public static final String FOCUS_OVERRIDE_FLASHVAR                = "focusOverride";
	public static final String FOCUS_THICKNESS_FLASHVAR               = "focusThickness";
	public static final String GLOBAL_DEFAULT_THEME_FLASHVAR          = "globalDefaultTheme";
	public static final String INVERT_COLORS_FLASHVAR                 = "invertColors";
	public static final String LOCALE_FLASHVAR                        = "locale";
	public static final String LOCALE_IS_RTL_FLASHVAR                 = "localeIsRTL";
	/**
	 * Filled from HttpSession.getMaxInactiveInterval, so the value is in seconds.
	 */
	public static final String MAX_INACTIVE_INTERVAL_FLASHVAR         = "timeoutMaxInactiveInterval";
	public static final String MOUSE_WHEEL_HANDLER_ENABLED_FLASHVAR   = "mouseWheelHandlerEnabled";
	public static final String SITE_EXPIRE_DATE_FLASHVAR              = "siteExpireDate";
	public static final String SITE_NAME_FLASHVAR                     = "siteName";
	public static final String SITE_NUMBER_FLASHVAR                   = "siteNumber";
	public static final String SPLASH_BG_COLOR_FLASHVAR               = "splashBGColor";
	public static final String THEMES_URI_FLASHVAR                    = "themesURI";
	public static final String THEME_FLASHVAR                         = "theme";
	public static final String TIMEOUT_URL_FLASHVAR                   = "timeoutURL";
	public static final String TIMEOUT_WARNING_DURATION_FLASHVAR      = "timeoutWarningDuration";
	public static final String USERNAME_FLASHVAR                      = "username";
	public static final String USERID_FLASHVAR                        = "userid";
	public static final String WEBDOC_BASE_URL_FLASHVAR               = "webdocBaseURL";
	/**
	 * Used both as a flashvar name and as a key in the parameters map, whose values are JavaScript
	 * literals, which is why doEndTag compares against "\"opaque\"" with the quotes included.
	 */
	public static final String WMODE_FLASHVAR               = "wmode";

	// URL Generator config meta data
	public static final String FLEX_THEMES_SOFTWARE_COMPONENT = "Flex Application Themes";
	public static final String FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT = "Theme Designer for Flex";
	/**
	 * The help viewer root is tried in the order 9.3 component, unversioned component, then the
	 * 9.2 component; the first non-null result is used.
	 */
	public static final String WEB_DOC_SOFTWARE_COMPONENT_NO_VERSION = "Help Viewer for Midtier App";
	public static final String WEB_DOC_SOFTWARE_COMPONENT_9_3 = "Help Viewer for Midtier App 9.3";
    public static final String WEB_DOC_SOFTWARE_COMPONENT = "Help Viewer Meta Config 9.2";
   
    /**
     * Property keys read from the configuration settings of the application named by the
     * "application-name" context init parameter; the interval is given in minutes.
     */
    public static final String POLICY_DISPLAY_SESSION_TIMEOUT_WARNING = "Policy.DisplaySessionTimeoutWarning";
	public static final String APP_SESSION_TIMEOUT_WARNING_INTERVAL = "App.SessionTimeoutWarningInterval";

	// Preference constants
	public static final String FLEX_THEME_DEFAULT_PREFERENCE = "Flex.Theme.Default";
	public static final String INVERT_COLORS_PREFERENCE = "Flex.Application.InvertColors";
	public static final String FOCUS_ALPHA_PREFERENCE = "Flex.Application.FocusAlpha";
	public static final String FOCUS_COLOR_PREFERENCE = "Flex.Application.FocusColor";
	public static final String FOCUS_OVERRIDE_PREFERENCE = "Flex.Application.FocusOverride";
	public static final String FOCUS_THICKNESS_PREFERENCE = "Flex.Application.FocusThickness";
	
	/**
	 * divId is DIV_ID_DEFAULT plus the counter, and the right-click wrapper id is DIV_ID_CONTEXT
	 * plus the counter after it has been incremented.
	 */
	public static final String DIV_ID_DEFAULT = "flashContent";
	public static final String DIV_ID_CONTEXT = "flashContentWrapper";
	/**
	 * Static, so it is shared by every instance of this tag; doEndTag increments it once per use
	 * and nothing shown resets it, so each embed gets distinct div, function and variable names.
	 */
	private static int flashContentIdNum = 0;

	//Members
	private Map<String, String> attributes;
	private Map<String, String> parameters;
	/**
	 * Flashvar name to raw value; HashMap iteration decides the order in the joined string, and a
	 * later put under the same name replaces the earlier value.
	 */
	private Map<String, String> flashvarsMap;
	/**
	 * Both are set while getFlashvarsString runs and read by parseThemeXML; they hold unencoded
	 * URLs, while the flashvars get URL-encoded copies.
	 */
	private String customThemesURI;
	private String themesURI;
	/**
	 * Search state for parseThemeXML; setBgColor also sets isSplashBGColorFound, so a color given
	 * on the tag is not replaced by a theme color.
	 */
	private boolean isSplashAssetFound = false;
	private boolean isSplashBGColorFound = false;
	/**
	 * Name of the theme currently looked up; it moves along inheritsFrom, and null ends the search
	 * and makes getFlashvarsString skip the second themes file.
	 */
	private String currentThemePointer = null;
	/**
	 * Set when getFlashvarsString adds a back link, which switches parseThemeXML to the transition
	 * splash attributes.
	 */
	private boolean isBackLinkFound = false;

	// Beans
	private int                     versionMajor;
	private int                     versionMinor;
	private int                     versionRevision;
	private String                  height;
	private String                  width;
	private String                  bgColor;
	private String                  swf;
	private String                  baseSwfPath;
	private String                  basePath;
	private String                  application;
	private String                  expressInstallSwf;
	private String                  flashvars;

	/**
	 * Boxed flags that are auto-unboxed in conditions; initialize(true) and the boolean setters
	 * give them non-null values.
	 */
	private Boolean                 backLinksEnabled;
	private Boolean                 browserUnloadWarningEnabled;
	private Boolean                 writeGlobalStyles;
	private Boolean                 writeFavicon;
	private Boolean                 writeNoCacheHeaders;
	private Boolean                 enhancedContextMenuEnabled;
	private Boolean                 useTransitionSplashScreen;
	/**
	 * Comma-separated list of extra software components whose capabilities are requested together
	 * with the application's own.
	 */
	private String             additionalCapabilitiesSoftwareComponent;
	/**
	 * Decided anew in each doEndTag from the user agent and the right-click or wmode settings,
	 * then read by getFlashvarsString.
	 */
	private boolean		isMouseWheelHandlerEnabled;
	
	
	public String getAdditionalCapabilitiesSoftwareComponent() {
		return additionalCapabilitiesSoftwareComponent;
	}

	public void setAdditionalCapabilitiesSoftwareComponent(
			String additionalCapabilitiesSoftwareComponent) {
		this.additionalCapabilitiesSoftwareComponent = additionalCapabilitiesSoftwareComponent;
	}
	
	/**
	 * Splits on commas without trimming, so "A, B" gives ["A", " B"]; null gives an empty list.
	 * The split result is fixed-size, but the only caller copies it with addAll.
	 */
	private List<String> getAdditionalCapabilitiesSoftwareComponents() {
		if (getAdditionalCapabilitiesSoftwareComponent() == null){
			return new ArrayList<String>();
		}
		// The regex "[,]" matches a single comma, and String.split drops trailing empty strings,
		// so "A,B," gives ["A", "B"].
		String[] softwareComponents = getAdditionalCapabilitiesSoftwareComponent().split("[,]");
		return Arrays.asList(softwareComponents);
	}

	/**
	 * Constructor
	 */
	public ApplicationTag() {
		// Starts with every attribute at its default and empty maps.
		initialize(true);
	}

	/**
	 * true resets attribute values as well as per-use state (constructor and release); false
	 * resets only maps, URIs and search flags (doFinally), so a pooled handler keeps its
	 * attributes but starts each use with empty maps.
	 */
	protected void initialize(boolean includeAttributes) {
		if (includeAttributes) {
			versionMajor            = FLASH_PLAYER_MAJOR_VERSION;
			versionMinor            = FLASH_PLAYER_MINOR_VERSION;
			versionRevision         = 0;

			height                  = "100%"; //$NON-NLS-1$
			width                   = "100%"; //$NON-NLS-1$
			// Default background, used in the body CSS and in the embed parameters unless
			// setBgColor or a theme splash color replaces it.
			bgColor                 = "#002049"; //$NON-NLS-1$
			swf                     = null;
			baseSwfPath             = ""; //$NON-NLS-1$
			basePath                = ""; //$NON-NLS-1$
			application             = null;
			// Resolved against the base path, giving path + "/expressInstall.swf" in the embed
			// call.
			expressInstallSwf       = "expressInstall.swf"; //$NON-NLS-1$
			flashvars               = null;

			backLinksEnabled        = Boolean.FALSE;
			browserUnloadWarningEnabled=Boolean.FALSE;
			writeGlobalStyles       = Boolean.TRUE;
			writeFavicon            = Boolean.TRUE;
			writeNoCacheHeaders     = Boolean.TRUE;
			enhancedContextMenuEnabled = Boolean.FALSE;
			useTransitionSplashScreen=Boolean.FALSE;
			
			additionalCapabilitiesSoftwareComponent = null;
		}

		// New maps on each reset so parameters, attributes and flashvars added during one use do
		// not carry into the next.
		flashvarsMap         = new HashMap();
		attributes           = new HashMap();
		parameters           = new HashMap();
		customThemesURI      = null;
		themesURI            = null;
		isSplashAssetFound   = false;
		isSplashBGColorFound = false;
		isBackLinkFound      = false;
		currentThemePointer  = null;
		// Reset here because doEndTag only ever sets it to true.
		isMouseWheelHandlerEnabled = false;
	}


	/**
	 * Boolean setters box the primitive so the flag fields are never null after a call.
	 */
	public void setUseTransitionSplashScreen(boolean b) {
		useTransitionSplashScreen = b ? Boolean.TRUE : Boolean.FALSE;
	}

	
	public void setEnhancedContextMenuEnabled(boolean b) {
		enhancedContextMenuEnabled = b ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public void setWriteFavicon(boolean b) {
		this.writeFavicon = b ? Boolean.TRUE : Boolean.FALSE;
	}

	
	public void setWriteGlobalStyles(boolean b) {
		this.writeGlobalStyles = b ? Boolean.TRUE : Boolean.FALSE;
	}
	
	
	public void setWriteNoCacheHeaders(boolean b) {
		this.writeNoCacheHeaders = b ? Boolean.TRUE : Boolean.FALSE;
	}

	
	/**
	 * Set the flashvars variable.
	 * @param flashvars The string format of flashvars to append to.
	 */
	public void setFlashvars(String flashvars) {
		// Raw "name=value&name=value" text; doStartTag parses it into flashvarsMap.
		this.flashvars = flashvars;
	}

	/**
	 * Append a flashvar to the flashVarsMap
	 * @param name Name of the flashvar to append
	 * @param value Value of the flashvar to append
	 */
	public void appendFlashvars(String name, String value) {
		// Plain put with no check; the callers in getFlashvarsString do the containsKey checks
		// that let supplied values win.
		this.flashvarsMap.put(name, value);
	}

	/**
	 * Add a parameter to the parameters Map
	 * @param name Name of the attribute
	 * @param value Value of the attribute
	 */
	public void addParameter(String name, String value) {
		// The value becomes a JavaScript expression in writeParameters and, with surrounding
		// quotes removed, a param value in the noscript fallback.
		this.parameters.put(name, value);
	}

	/**
	 * Add an attribute to the attributes Map
	 * @param name Name of the attribute
	 * @param value Value of the attribute
	 */
	public void addAttribute(String name, String value) {
		// Written only into the JavaScript attributes object; the noscript fallback does not use
		// these.
		this.attributes.put(name, value);
	}

	/**
	 * The three parts form the required version string, e.g. 10, 2, 0 gives "10.2.0".
	 */
	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
	}

	public void setVersionRevision(int versionRevision) {
		this.versionRevision = versionRevision;
	}

	public void setHeight(String height) {
		this.height = height;

	}

	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * Marks the splash background color as found so parseThemeXML does not replace this color with
	 * a theme color.
	 */
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
		this.isSplashBGColorFound = true;
		
	}

	public void setSwf(String swf) {
		this.swf = swf;
	}

	public void setBaseSwfPath(String baseSwfPath) {
		this.baseSwfPath = baseSwfPath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setBrowserUnloadWarningEnabled(boolean b){
		browserUnloadWarningEnabled =b ? Boolean.TRUE : Boolean.FALSE;
	}

	public void setBackLinksEnabled(boolean b) {
		backLinksEnabled = b ? Boolean.TRUE : Boolean.FALSE;
	}

	public void setExpressInstallSwf(String expressInstallSwf) {
		this.expressInstallSwf = expressInstallSwf;
	}

	/*
	 * Start tag for this tag class.
	 * Splits the flashvars attribute into name/value pairs on the flashvars map.
	 * Values given there are not overwritten by the values the tag computes later.
	 *
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		//Break flashvars into values on flash vars map
		if(flashvars != null && flashvars.length() > 0) {
			// Each "&" segment is split at its first "="; e.g. "a=1&b=x=y&c" gives a="1", b="x=y",
			// c="". Values are not URL-decoded, a repeated name keeps its last value, and an empty
			// segment from "&&" adds the key "" with value "".
			String[] params = flashvars.split("&"); //$NON-NLS-1$
			for(int i = 0; i < params.length; i++) {
				String param = params[i];
				int index = param.indexOf("="); //$NON-NLS-1$
				String name = ""; //$NON-NLS-1$
				String value = ""; //$NON-NLS-1$

				if(index == -1) {
					name = param;
				}
				else {
					name = param.substring(0, index);
					value = param.substring(index+1);
				}

				flashvarsMap.put(name, value);
			}
		}

		// BodyTagSupport returns EVAL_BODY_BUFFERED here, so the body is buffered; doEndTag writes
		// nothing from it.
		return super.doStartTag();
	}


	  /**
	   * True only when enhancedContextMenuEnabled is set and the request parameter
	   * accessibilityActive is not exactly "true". doEndTag calls this several times and gets the
	   * same answer each time, since neither input changes during the request.
	   */
	  private boolean isRightClickSupportEnabled() {
	    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
	    if (enhancedContextMenuEnabled && !"true".equals(request.getParameter(ACCESSIBILITY_ACTIVE_FLASHVAR))) { //$NON-NLS-1$
	      return true;
	    }
	    return false;
	  }
	

	/**
	 * Writes headers and markup in a fixed order: styles, swfobject loader, optional wheel and
	 * unload scripts, right-click loader, favicon, optional reload link and wrapper, container
	 * div, embed script, right-click setup and noscript fallback. Any exception is logged and
	 * swallowed, so output already written stays in the page and super.doEndTag still runs.
	 */
	public int doEndTag() throws JspException {
		Logger logger = Logger.getLogger(ApplicationTag.class.getName());
		try {
			JspWriter writer = pageContext.getOut();

			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			
			//prevent caching
			if (writeNoCacheHeaders) {
				logger.debug("no-cache/no-store headers set on response."); //$NON-NLS-1$
				// Three headers keep browsers and proxies from caching the page, with Expires set
				// to the epoch through the value 0.
				response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
				response.setHeader("Pragma", "no-cache"); 
				response.setDateHeader("Expires",0);
			}
			
			//ask IE to render in a mode that allows ActiveX (the flash player)
			response.setHeader("X-UA-Compatible", "requiresActiveX=true");
			

			//fall back to the context path when no base path is given
			String path = basePath;
			// An empty basePath falls back to the context path, e.g. "/app", which prefixes the
			// script, favicon and express-install URLs.
			if(path.equalsIgnoreCase("")) { //$NON-NLS-1$
				path = request.getContextPath();
			}


			//Enable mouse wheel scrolling if the browser supports it
			String userAgent = Objects.toString(request.getHeader("USER-AGENT"), "").toLowerCase();
			// Needs a user agent containing firefox, chrome or safari, plus either right-click
			// support or a wmode parameter equal to "\"opaque\"" ignoring case. For example,
			// addParameter("wmode", "\"opaque\"") in Chrome enables it, but an unquoted opaque
			// value does not match.
			if((userAgent.indexOf("firefox") > -1 || userAgent.indexOf("chrome") > -1 || userAgent.indexOf("safari") > -1) && (isRightClickSupportEnabled() || (  parameters != null && "\"opaque\"".equalsIgnoreCase( parameters.get( WMODE_FLASHVAR ) ) ))){
				//mark the instance so the mouse wheel handler gets written out below
				isMouseWheelHandlerEnabled = true;
			}

			//GET FLASHVARS
			String flashvarsString = getFlashvarsString();
			//GET VERSION
			String version = versionMajor+"."+versionMinor+"."+versionRevision; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			//GET APPLICATION
			String appString = application;
			// appString becomes the object id and name that the wheel, unload and right-click
			// scripts look up, so it falls back to the swf name.
			if(appString == null || appString.length() == 0) {
				appString = swf;
			}
			//GET SWF
			String swfString = swf;
			// "Main" becomes "Main.swf", and "Main.swf" is left unchanged.
			if(!swfString.endsWith(".swf")) { //$NON-NLS-1$
				swfString += ".swf"; //$NON-NLS-1$
			}
			logger.debug("version set to:"+version); //$NON-NLS-1$
			logger.debug("appString set to:"+appString); //$NON-NLS-1$
			logger.debug("swfString set to:"+swfString); //$NON-NLS-1$
			logger.debug("path set to:"+path); //$NON-NLS-1$

			//GENERATE divID
			String divId = DIV_ID_DEFAULT+flashContentIdNum;
			
			//increment id number
			flashContentIdNum++;


			//SUPPORT: Write out our default style unless the developer has turned it off.
			if(writeGlobalStyles) {
				logger.debug("Writing global css styles."); //$NON-NLS-1$
				writer.println(" <style type=\"text/css\" media=\"screen\">"); //$NON-NLS-1$
				writer.println("  html, body { height:100%; }"); //$NON-NLS-1$
				// bgColor may already hold a theme splash color at this point.
				writer.println("  body { margin:0; padding:0; overflow:auto; text-align:center; background-color: " + bgColor + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.flush();

				if(isRightClickSupportEnabled()) {
					// Moves the reload link off-screen, including while it has focus, so it stays
					// reachable by keyboard and assistive tools without showing.
					writer.println("  #reload a {position:absolute;left:-10000px; top:auto; width:1px; height:1px; overflow:hidden;}"); //$NON-NLS-1$
					writer.println("  #reload a:focus {position:absolute;left:-10000px; top:auto; width:1px; height:1px; overflow:hidden;}"); //$NON-NLS-1$
				}

				writer.println(" </style>"); //$NON-NLS-1$
			}

			//DEPENDENCY: swfobject.js script, loaded unless already present
			writer.println(" <script type=\"text/javascript\">"); //$NON-NLS-1$
			// The typeof guard keeps a second tag on the page from loading swfobject.js again; the
			// '<scr' + 'ipt' split keeps the HTML parser from reading the string as a real script
			// tag.
			writer.println(" 	if(typeof swfobject=='undefined')"); //$NON-NLS-1$
			writer.println(" 	{"); //$NON-NLS-1$
			writer.println("	  document.write('<scr' + 'ipt type=\"text/javascript\" src=\""+path+"/scripts/swfobject.js\"></scr' + 'ipt>');"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("	}"); //$NON-NLS-1$
			writer.println(" </script>"); //$NON-NLS-1$
			            
			//SUPPORT: This section writes the mousewheel listener which forwards scrolling to the flash player.
			if(isMouseWheelHandlerEnabled) {
				writer.println(" <script type=\"text/javascript\">"); //$NON-NLS-1$
				writer.println(" 	if(window.addEventListener)"); //$NON-NLS-1$
				writer.println(" 	{"); //$NON-NLS-1$

				// User agents containing "firefox" get the DOMMouseScroll event and the others get
				// mousewheel; the handler name carries divId so several embeds do not collide.
				if(userAgent.indexOf("firefox") > -1) { //$NON-NLS-1$
					writer.println(" 		window.addEventListener( 'DOMMouseScroll', " + "sas_mouseWheelHandler_"+divId+ ", true );"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					writer.println(" 		window.addEventListener( 'mousewheel', " + "sas_mouseWheelHandler_"+divId+ ", true );"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				writer.println(" 	}"); //$NON-NLS-1$
				writer.println(""); //$NON-NLS-1$
				writer.println(" 	function sas_mouseWheelHandler_"+divId+"(event)"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println(" 	{"); //$NON-NLS-1$
				writer.println(" 		var app = document.getElementById('"+appString+"')"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println(" 		if (app)"); //$NON-NLS-1$
				writer.println(" 		{"); //$NON-NLS-1$
				// A negative detail or a positive wheelDelta becomes -1 and anything else becomes
				// 1; the delta and modifier keys are passed to mouseWheelHandler on the embedded
				// element.
				writer.println(" 			var calcDelta = (event.detail<0 || event.wheelDelta>0) ? -1 : 1;"); //$NON-NLS-1$
				writer.println(" 			var o = {delta: calcDelta, ctrlKey: event.ctrlKey, altKey: event.altKey, shiftKey: event.shiftKey};"); //$NON-NLS-1$
				writer.println(" 			app.mouseWheelHandler(o);"); //$NON-NLS-1$
				writer.println(" 		}"); //$NON-NLS-1$
				writer.println(" 	}"); //$NON-NLS-1$
				writer.println(" </script>"); //$NON-NLS-1$
				writer.println(""); //$NON-NLS-1$
			}

			//SUPPORT: This section is used to give warning if the user tries to shutdown the browser while within the flash app.
			if(browserUnloadWarningEnabled) {
				// attachEvent is tried first and addEventListener second. The handler asks the
				// embedded element for a warning string through browserUnloadWarningEnabled() and
				// prompts only when that string is non-null and sas_displayWarning has not been
				// cleared by sas_setDisplayWarning(false).
				writer.println(" <script type=\"text/javascript\">"); //$NON-NLS-1$
				writer.println(" 	if( window.attachEvent != null) // IE way"); //$NON-NLS-1$
				writer.println(" 	{"); //$NON-NLS-1$
				writer.println(" 		window.attachEvent('onbeforeunload', on_before_unload);"); //$NON-NLS-1$
				writer.println(" 	}"); //$NON-NLS-1$
				writer.println(" 	else if(window.addEventListener)"); //$NON-NLS-1$
				writer.println(" 	{"); //$NON-NLS-1$
				writer.println(" 		window.addEventListener( 'beforeunload', on_before_unload, true );"); //$NON-NLS-1$
				writer.println(" 	}"); //$NON-NLS-1$
				writer.println(""); //$NON-NLS-1$
				writer.println(" 	var sas_displayWarning = true;"); //$NON-NLS-1$
				writer.println(" 	function sas_setDisplayWarning(value)"); //$NON-NLS-1$
				writer.println(" 	{"); //$NON-NLS-1$
				writer.println(" 		sas_displayWarning = value;"); //$NON-NLS-1$
				writer.println(" 	}"); //$NON-NLS-1$
				writer.println(""); //$NON-NLS-1$
				writer.println(" 	function on_before_unload(event)"); //$NON-NLS-1$
				writer.println(" 	{"); //$NON-NLS-1$
				writer.println(" 		var warningString = document.getElementById('"+appString+"').browserUnloadWarningEnabled();"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println(" 		if (sas_displayWarning && warningString != null)"); //$NON-NLS-1$
				writer.println(" 		{"); //$NON-NLS-1$
				writer.println(" 			event.returnValue = warningString;"); //$NON-NLS-1$
				writer.println(" 			return warningString;"); //$NON-NLS-1$
				writer.println(" 		}"); //$NON-NLS-1$
				writer.println(" 		else"); //$NON-NLS-1$
				writer.println(" 		{"); //$NON-NLS-1$
				writer.println(" 			return;"); //$NON-NLS-1$
				writer.println(" 		}"); //$NON-NLS-1$
				writer.println(" 	}"); //$NON-NLS-1$
				writer.println(" </script>"); //$NON-NLS-1$
			}

            // DEPENDENCY: Right Click script
			if (isRightClickSupportEnabled()) {
				writer.println(" <script type=\"text/javascript\">"); //$NON-NLS-1$				
				writer.println(" 	if(typeof RightClick=='undefined')"); //$NON-NLS-1$
				writer.println(" 	{"); //$NON-NLS-1$
				writer.println("	  document.write('<scr' + 'ipt type=\"text/javascript\" src=\""+path+"/scripts/rightClick.js\"></scr' + 'ipt>');"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("	}"); //$NON-NLS-1$
				writer.println(" </script>"); //$NON-NLS-1$
			}
			
			//SUPPORT: WRITE FAVICON TAG
			if(writeFavicon) {
				logger.debug("Writing favicon.ico."); //$NON-NLS-1$
				writer.println( "<link rel=\"shortcut icon\" href=\""+path+"/images/favicon.ico\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			
			// set wrapper divID
			String wrapper = "";
			
			// Builds a reload link to the same URI with every request parameter kept, using only
			// the first value of each, and accessibilityActive forced to true. E.g.
			// "?x=1&accessibilityActive=false" gives "?x=1&accessibilityActive=true", and no
			// parameters gives "?accessibilityActive=true".
			if (isRightClickSupportEnabled()){
				// current URI
				String uri = request.getRequestURI();
				// add parameters and ensure accessibilityActive is true
				Map params = request.getParameterMap();
				String q = "";
				if (!params.isEmpty()){
					Iterator it = params.keySet().iterator();
					while (it.hasNext()){
						String key = (String)it.next();
						String[] values = (String[])params.get(key);
						String valueString = values[0];
						if (ACCESSIBILITY_ACTIVE_FLASHVAR.equals(key)){
							valueString = "true";
						}
						// Keys and values are URL-encoded in UTF-8, and "&" is added only between
						// pairs.
						q = (q.equals("") ? "":q + "&") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(valueString, "UTF-8");
					}
					// Appends the flag when no existing parameter produced it in the query text.
					if (q.indexOf(ACCESSIBILITY_ACTIVE_FLASHVAR)==-1){
						q = q + "&" + ACCESSIBILITY_ACTIVE_FLASHVAR + "=true";
					}
				}
				else{
					q = ACCESSIBILITY_ACTIVE_FLASHVAR + "=true";
				}
				
				// reload link, then wrapper div for IE
				String url = uri + "?" + q;
				// The URL goes through escapeHtmlAttribute, so each "&" between parameters becomes
				// "&amp;" inside the href.
				writer.println("<div id=\"reload\"><a href=\""  + escapeHtmlAttribute(url) +"\"> " + RB.getStringResource(RB_KEY,"reloadAccessiblePage.txt",request.getLocale()) +"</a></div>" ); //$NON-NLS-1$ //$NON-NLS-2$
				// Built after the increment, so it matches the rc variable written later and not
				// divId; the first use gives "flashContentWrapper1" beside "flashContent0".
				wrapper = DIV_ID_CONTEXT+flashContentIdNum;
				// IE conditional comments make the wrapper div exist only in IE; the closing div
				// below uses the same guard.
				writer.println("	<!--[if IE]>"); //$NON-NLS-1$
				writer.println("<div id=\""+wrapper+"\" style=\"height:100%;width:100%\">"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("	<![endif]-->"); //$NON-NLS-1$
			}

			//SUPPORT: SWF Object wants a div as container for the swf.
			writer.println("<div id=\""+divId+"\" style=\"display:none\">"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("	<p style=\"color:#ffffff\">"); //$NON-NLS-1$
			// The message pattern receives the version string as argument {0}.
			writer.println(MessageFormat.format(RB.getStringResource(RB_KEY,"noFlash.fmt.txt",request.getLocale()),new Object[]{version})); //$NON-NLS-1$
			writer.println("	</p>"); //$NON-NLS-1$
			writer.println("	<script type=\"text/javascript\"> "); //$NON-NLS-1$
			writer.println("	document.write(\"<a href='http://www.adobe.com/go/getflashplayer' target='_top'>"+RB.getStringResource(RB_KEY,"getFlash.txt",request.getLocale())+"</a>\" ); "); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("	</script>"); //$NON-NLS-1$
			writer.println("</div>"); //$NON-NLS-1$
			
			// render end body div for right click support
			if (isRightClickSupportEnabled()){
				writer.println("	<!--[if IE]>"); //$NON-NLS-1$
				writer.println("</div>"); //$NON-NLS-1$
				writer.println("	<![endif]-->"); //$NON-NLS-1$
			}

			//SUPPORT: This section is used to embed the Flex application into the div (flash content) writen out above
			writer.println(" <script type=\"text/javascript\">"); //$NON-NLS-1$
			// Shows the container and left-aligns its text, overriding the centered body style.
			writer.println("	function showDiv_"+divId+"() {"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		var div = document.getElementById(\""+divId+"\")"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		if (div != null){"); //$NON-NLS-1$
			writer.println("			div.style.display='block';"); //$NON-NLS-1$
			writer.println("			div.style.textAlign='left';"); //$NON-NLS-1$
			writer.println("		}"); //$NON-NLS-1$
			writer.println("	}"); //$NON-NLS-1$
			
			writer.println("	function embedSWF_"+divId+"() {"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		var params = {};"); //$NON-NLS-1$
			// flashvarsString goes inside a double-quoted JavaScript string; the values computed
			// here are URL-encoded where they are URLs, labels or JSON.
			writer.println("		params.flashvars = \""+flashvarsString+"\";"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		params.quality = \"high\";"); //$NON-NLS-1$
			writer.println("		params.bgcolor = \""+bgColor+"\";"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		params.allowscriptaccess = \"sameDomain\";"); //$NON-NLS-1$
			writer.println("		params.allowfullscreen = \"true\";"); //$NON-NLS-1$
			
			// if right click support is enabled and the wmode param is not set, use opaque mode
			if (isRightClickSupportEnabled() && ( parameters == null || parameters.get(WMODE_FLASHVAR)==null )){
			  writer.println("		params.wmode = \"opaque\";"); //$NON-NLS-1$
			}
			
			
			// Written after the built-in params so a caller's parameter with the same name
			// reassigns, and so replaces, quality, bgcolor and the others.
			writeParameters(writer);
			writer.println("		var attributes = {};"); //$NON-NLS-1$
			writer.println("		attributes.id = \""+appString+"\";"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		attributes.name = \""+appString+"\";"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("		attributes.align = \"middle\";"); //$NON-NLS-1$

			// Likewise written after id, name and align, so caller attributes replace them.
			writeAttributes(writer);
			// Passes the SWF URL, target div, size, required version and express-install URL;
			// false takes the place of the flashvars object, since flashvars travel inside params.
			writer.println("		swfobject.embedSWF(\""+baseSwfPath+swfString+"\", \""+divId+"\",\""+width+"\",\""+height+"\",\""+version+"\",\""+path+"/"+expressInstallSwf+"\",false, params, attributes, showDiv_"+divId+"());"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			writer.println("	}"); //$NON-NLS-1$
			// The generated function is called right away, while the page is being parsed.
			writer.println("	embedSWF_"+divId+"();"); //$NON-NLS-1$			
			writer.println(" </script>"); //$NON-NLS-1$

			// write appropriate right click calls
			if (isRightClickSupportEnabled()){
				writer.println(" <script type=\"text/javascript\">"); //$NON-NLS-1$
				// Uses the post-increment counter so the rc variable name matches the wrapper id
				// written above.
				writer.println("    var rc" + flashContentIdNum + " = new RightClick(\""+appString+"\",\""+wrapper+"\");"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println(" 	rc"+flashContentIdNum+".initialize();"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println(" </script>"); //$NON-NLS-1$
			}      
			
			writer.println(""); //$NON-NLS-1$

			//SUPPORT: This section is for the nonJavaScript fallback.
			writer.println(" <noscript>"); //$NON-NLS-1$
			writer.println("   <object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\""+width+"\" height=\""+height+"\" id=\""+appString+"\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			writer.println("	<param name=\"movie\" value=\""+baseSwfPath+swfString+"\" />"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("	<param name=\"quality\" value=\"high\" />"); //$NON-NLS-1$
			writer.println("	<param name=\"bgcolor\" value=\""+bgColor+"\" />"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("	<param name=\"allowScriptAccess\" value=\"sameDomain\" />"); //$NON-NLS-1$
			writer.println("	<param name=\"allowFullScreen\" value=\"true\" />"); //$NON-NLS-1$
			writer.println("	<param name=\"flashvars\" value=\""+flashvarsString+"\" />"); //$NON-NLS-1$ //$NON-NLS-2$
			// Quoted parameter values lose their quotes here, since they become HTML attribute
			// values rather than JavaScript.
			writeNoScriptParameters(writer, parameters);
			writer.println("	<!--[if !IE]>-->"); //$NON-NLS-1$
			writer.println("	<object type=\"application/x-shockwave-flash\" data=\""+baseSwfPath+swfString+"\" width=\""+width+"\" height=\""+height+"\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			writer.println("	   <param name=\"quality\" value=\"high\" />"); //$NON-NLS-1$
			writer.println("	   <param name=\"bgcolor\" value=\""+bgColor+"\" />"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.println("	   <param name=\"allowScriptAccess\" value=\"sameDomain\" />"); //$NON-NLS-1$
			writer.println("	   <param name=\"allowFullScreen\" value=\"true\" />"); //$NON-NLS-1$
			writer.println("	   <param name=\"flashvars\" value=\""+flashvarsString+"\" />"); //$NON-NLS-1$ //$NON-NLS-2$
			writeNoScriptParameters(writer, parameters);
			writer.println("	<!--<![endif]-->"); //$NON-NLS-1$
			writer.println("	<!--[if gte IE 6]>-->"); //$NON-NLS-1$
			writer.println("	<p style=\"color:#ffffff\">"); //$NON-NLS-1$
			writer.println(MessageFormat.format(RB.getStringResource(RB_KEY,"noScript.fmt.txt",request.getLocale()),new Object[]{version})); //$NON-NLS-1$
			writer.println("	</p>"); //$NON-NLS-1$
			writer.println("	<!--<![endif]-->"); //$NON-NLS-1$
			writer.println("	   <a href=\"http://www.adobe.com/go/getflashplayer\"  target=\"_top\">"); //$NON-NLS-1$
			writer.println(RB.getStringResource(RB_KEY,"getFlash.txt",request.getLocale())); //$NON-NLS-1$
			writer.println("	   </a>"); //$NON-NLS-1$
			writer.println("	<!--[if !IE]>-->"); //$NON-NLS-1$
			writer.println("	</object>"); //$NON-NLS-1$
			writer.println("	<!--<![endif]-->");	//$NON-NLS-1$
			writer.println("  </object>"); //$NON-NLS-1$
			writer.println(" </noscript>"); //$NON-NLS-1$


		} catch (Exception e) {
			// Logged and not rethrown, so the page keeps whatever markup was already written.
			logger.error(e.getMessage(), e);
		}

		return super.doEndTag();
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a?x=1&b="q" becomes
	 * a?x=1&amp;b=&quot;q&quot;; every other character is copied unchanged.
	 */
	private static String escapeHtmlAttribute(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break; //$NON-NLS-1$
				case '<': sb.append("&lt;"); break; //$NON-NLS-1$
				case '>': sb.append("&gt;"); break; //$NON-NLS-1$
				case '"': sb.append("&quot;"); break; //$NON-NLS-1$
				case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one param element per entry, and a value wrapped in double quotes loses them:
	 * "\"opaque\"" becomes opaque.
	 */
	private void writeNoScriptParameters(JspWriter writer, Map<String, String> parameters) throws Exception {
		if(parameters != null && !parameters.isEmpty()) {

			Iterator<String> i = parameters.keySet().iterator();
			while(i.hasNext()) {
				String key = i.next();
				String value = parameters.get(key);
				//Strip the surrounding quotes from quoted parameter values
				if(value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1,value.length()-1);
				}
				writer.println("	<param name=\""+key+"\" value=\""+value+"\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Each entry becomes the statement params.key = value; with the value copied verbatim, so it
	 * must already be a valid JavaScript expression.
	 */
	private void writeParameters(JspWriter writer) throws Exception {
		if(!parameters.isEmpty()) {

			Iterator<String> i = parameters.keySet().iterator();
			while(i.hasNext()) {
				String key = i.next();
				writer.println("		params."+key+" = "+parameters.get(key)+";"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Same pattern as writeParameters, for the swfobject attributes object.
	 */
	private void writeAttributes(JspWriter writer) throws Exception {
		if(!attributes.isEmpty()) {

			Iterator<String> i = attributes.keySet().iterator();
			while(i.hasNext()) {
				String key = i.next();
				writer.println("		attributes."+key+" = "+attributes.get(key)+";"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Gets a couple of things:
	 * 1. Bean properties are converted into flashvars if the corresponding values were not given through the flashvars property.
	 * 2. Resolves the theme and its splash screen settings.
	 * 3. Most values are gathered from the request and session.
	 * 4. Values like the SiteExpireDate, etc are gathered via services.
	 * @return string the result is a legal flashvars string.
	 */
	protected String getFlashvarsString() throws Exception {
		// Nearly every block checks containsKey first, so values from doStartTag win. Mouse wheel,
		// capabilities and the theme splash values are put without that check. Service lookups run
		// only when at least one of thirteen keys is missing. The map is then joined in HashMap
		// order.
		Logger logger = Logger.getLogger(ApplicationTag.class.getName());
		ServletRequest req = pageContext.getRequest();
		HttpSession session = pageContext.getSession();
		String accessibilityActive = req.getParameter(ACCESSIBILITY_ACTIVE_FLASHVAR);
		//ENHANCED CONTEXT MENU
		if (!flashvarsMap.containsKey(ENHANCED_CONTEXTMENU_FLASHVAR)) // flash var has not been set
		appendFlashvars(ENHANCED_CONTEXTMENU_FLASHVAR, enhancedContextMenuEnabled ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$

		//ACCESSIBILITY ACTIVE
		if (!flashvarsMap.containsKey(ACCESSIBILITY_ACTIVE_FLASHVAR)) // flash var has not been set
		appendFlashvars(ACCESSIBILITY_ACTIVE_FLASHVAR, "true".equals(accessibilityActive) ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		//SET THE WMODE PARAMETER OF THE SWF
		if (!flashvarsMap.containsKey(WMODE_FLASHVAR ) && !"true".equals(accessibilityActive) && this.enhancedContextMenuEnabled && parameters.get(WMODE_FLASHVAR) == null)
		appendFlashvars( WMODE_FLASHVAR, "opaque");  
		 
		//MOUSE WHEEL HANDLER
		if(this.isMouseWheelHandlerEnabled){
			// Put without a containsKey check, so it replaces a wmode-style value the caller
			// supplied under the same name.
			appendFlashvars(MOUSE_WHEEL_HANDLER_ENABLED_FLASHVAR, "true"); //$NON-NLS-1$
		}
		
		//BROWSER UNLOAD WARNING
		if (!flashvarsMap.containsKey(BROWSER_UNLOAD_WARNING_ENABLED_FLASHVAR)&&(browserUnloadWarningEnabled))// flash var has not been set//  //$NON-NLS-1$
			appendFlashvars(BROWSER_UNLOAD_WARNING_ENABLED_FLASHVAR, "true"); //$NON-NLS-1$
		//BACK LINKS LABEL & URL and DESCRIPTION
		if (backLinksEnabled) {
			// Uses the top Breadcrumbs of the session back stack. The loop visits every link, but
			// the containsKey checks keep only the first link's label and URL; links [A, B] give
			// backLinksLabel = encoded A.
			Stack<Breadcrumbs> backStack = (Stack<Breadcrumbs>) session.getAttribute("sas.framework.BackURLStack");
			if (null != backStack && !backStack.isEmpty()) {
				Breadcrumbs crumbs = backStack.peek();
				if (null != crumbs && crumbs.hasBreadcrumbs()) {
					List<BackToLink> links = crumbs.getLinks();
					for (Iterator<BackToLink> it = links.iterator(); it.hasNext();) {
						BackToLink link = it.next();
						if (!flashvarsMap.containsKey(BACK_LINKS_LABEL_FLASHVAR)) // flash var has not been set
							appendFlashvars(BACK_LINKS_LABEL_FLASHVAR, URLEncoder.encode(link.getLabel(), "UTF-8"));
						if (!flashvarsMap.containsKey(BACK_LINKS_URL_FLASHVAR))
							appendFlashvars(BACK_LINKS_URL_FLASHVAR, URLEncoder.encode(link.getURL(), "UTF-8"));
						// Set once a link exists, even when both values came from the flashvars
						// attribute; a crumbs list with no links leaves it false.
						this.isBackLinkFound = true;
					}
				}
			}
			// Without a back stack, take a single back link from the session request attributes.
			else {
				// Reached when the back stack is missing or empty. The first element of each
				// request-attribute list is used, and the description is optional but needs labels
				// and URLs present.
				Map sessionContextMap = (Map) req.getAttribute("saspfs_sessionrequest");
				if (null != sessionContextMap) {
					List<String> backLabels = (List<String>) sessionContextMap.get("saspfs_request_backlabel_list");
					List<String> backURLs = (List<String>) sessionContextMap.get("saspfs_request_backurl_list");
					List<String> backDescriptions = (List<String>) sessionContextMap.get("saspfs_request_backdescription_list");
					if (backLabels != null && backLabels.size() > 0 && backURLs != null && backURLs.size() > 0) {
						if (!flashvarsMap.containsKey(BACK_LINKS_LABEL_FLASHVAR))
							appendFlashvars(BACK_LINKS_LABEL_FLASHVAR, URLEncoder.encode(backLabels.get(0), "UTF-8"));
						if (!flashvarsMap.containsKey(BACK_LINKS_URL_FLASHVAR))
							appendFlashvars(BACK_LINKS_URL_FLASHVAR, URLEncoder.encode(backURLs.get(0), "UTF-8"));
						if (backDescriptions != null && backDescriptions.size() > 0 && !flashvarsMap.containsKey(BACK_LINKS_DESCRIPTION_FLASHVAR)) 
							appendFlashvars(BACK_LINKS_DESCRIPTION_FLASHVAR, URLEncoder.encode(backDescriptions.get(0), "UTF-8"));
						this.isBackLinkFound = true;
					} 													 
				}
			}
		}

		//LOCALE
		if(!flashvarsMap.containsKey(LOCALE_FLASHVAR)) {
			Locale locale = req.getLocale();
			appendFlashvars(LOCALE_FLASHVAR, locale.toString());
			session.setAttribute("sas_flex_session_locale", locale); //$NON-NLS-1$
		} else if (flashvarsMap.get(LOCALE_FLASHVAR).length() > 0) {
			// If user has controlled the localization, save to session for other apps
			session.setAttribute("sas_flex_session_locale", Locale.forLanguageTag(flashvarsMap.get(LOCALE_FLASHVAR).replace('_', '-'))); //$NON-NLS-1$
		}
		// store locale if user has chosen to change it
		String reqLocale = req.getParameter(LOCALE_FLASHVAR);
		if (reqLocale != null && reqLocale.length() > 0) {
			session.setAttribute("sas_flex_session_locale", Locale.forLanguageTag(reqLocale.replace('_', '-'))); //$NON-NLS-1$
		}

		//CONTEXT PATH
		if(!flashvarsMap.containsKey(CONTEXT_PATH_FLASHVAR))
			appendFlashvars(CONTEXT_PATH_FLASHVAR, ((HttpServletRequest) req).getContextPath());

		//MAX IDLE
		if(!flashvarsMap.containsKey(MAX_INACTIVE_INTERVAL_FLASHVAR))
			appendFlashvars(MAX_INACTIVE_INTERVAL_FLASHVAR, Integer.toString (session.getMaxInactiveInterval()));
		//TIMEOUT URL
		if(!flashvarsMap.containsKey(TIMEOUT_URL_FLASHVAR)) { //$NON-NLS-1$
			try{
				// Any failure is logged and the flashvar is left out, and an empty URL is also
				// left out.
				String timeoutURL = ServletUtil.getTimeoutUrl((HttpServletRequest)req);
				if(timeoutURL != null && timeoutURL.length() > 0) {
					appendFlashvars(TIMEOUT_URL_FLASHVAR, URLEncoder.encode(timeoutURL, "UTF-8")); //$NON-NLS-1$
				}
			} catch (Exception e) {
				logger.error("Exception in ApplicationTag tag handler while retrieving timeoutURL.", e); //$NON-NLS-1$
			}
		}

		//USERNAME and USERID
		SecurityContext sc = (SecurityContext)session.getAttribute("waf_security"); //$NON-NLS-1$
		if(sc != null) {
			if(!flashvarsMap.containsKey(USERNAME_FLASHVAR) && sc.getName() != null && sc.getName().length() > 0)
			appendFlashvars(USERNAME_FLASHVAR, sc.getName());
			if(!flashvarsMap.containsKey(USERID_FLASHVAR) && sc.getId() != null && sc.getId().length() > 0)
			appendFlashvars(USERID_FLASHVAR, sc.getId());
		}

		// user capabilities 
		if ( sc != null) {
			UserContextInterface userContext = (UserContextInterface)session.getAttribute( "sasUserContext_s" );
			if ( userContext == null ) {
				userContext = (UserContextInterface)session.getAttribute( "sasRemote.UserContext_s" );
			}
			if ( userContext != null ) {
				ArrayList<String> capabilitiesSoftwareComponentsList = new ArrayList<String>();
				String mainSoftwareComponent = session.getServletContext().getInitParameter("application-name");
				List<String> additionalSoftwareComponents = getAdditionalCapabilitiesSoftwareComponents();
				if (mainSoftwareComponent != null){
					capabilitiesSoftwareComponentsList.add(mainSoftwareComponent);
				}
				if (additionalSoftwareComponents != null) {
					capabilitiesSoftwareComponentsList.addAll(additionalSoftwareComponents);
				}
				boolean inheritCapabilities = true;
				CapabilitiesUtil capabilitiesUtil = new CapabilitiesUtil(userContext, 
						capabilitiesSoftwareComponentsList.toArray(new String[capabilitiesSoftwareComponentsList.size()]), 
						inheritCapabilities);
				try {
					String capabilitiesJSON = capabilitiesUtil.getCapabilitiesAsJSON();
					appendFlashvars("SASCapabilities", URLEncoder.encode(capabilitiesJSON, "UTF-8"));
				} catch (Exception e){
					logger.error("Error looking up user capabililties.", e);
				}
			}
			else{
				logger.info("Unable to determine user capabililties.");
			}
	    }
				
		//SERVICE SETUP
		boolean themesURISet = flashvarsMap.containsKey(THEMES_URI_FLASHVAR);
		boolean themeNameSet = flashvarsMap.containsKey(THEME_FLASHVAR);
		boolean webdocBaseURLSet = flashvarsMap.containsKey(WEBDOC_BASE_URL_FLASHVAR);
		boolean customThemesURISet = flashvarsMap.containsKey(CUSTOM_THEMES_URI_FLASHVAR);
		boolean globalDefaultThemeSet = flashvarsMap.containsKey(GLOBAL_DEFAULT_THEME_FLASHVAR);
		boolean invertColorsSet = flashvarsMap.containsKey(INVERT_COLORS_FLASHVAR);
		boolean focusAlphaSet = flashvarsMap.containsKey(FOCUS_ALPHA_FLASHVAR);
		boolean focusColorSet = flashvarsMap.containsKey(FOCUS_COLOR_FLASHVAR);
		boolean focusOverrideSet = flashvarsMap.containsKey(FOCUS_OVERRIDE_FLASHVAR);
		boolean focusThicknessSet = flashvarsMap.containsKey(FOCUS_THICKNESS_FLASHVAR);
		boolean siteExpireDateSet = flashvarsMap.containsKey(SITE_EXPIRE_DATE_FLASHVAR);
		boolean siteNameSet = flashvarsMap.containsKey(SITE_NAME_FLASHVAR);
		boolean siteNumberSet = flashvarsMap.containsKey(SITE_NUMBER_FLASHVAR);

		// When all thirteen keys are supplied, no Spring beans are fetched, so
		// timeoutWarningDuration and localeIsRTL are left out unless they too were supplied.
		if(!themesURISet       || !webdocBaseURLSet      || !themeNameSet    || !customThemesURISet   || !globalDefaultThemeSet
				 || !invertColorsSet   || !focusAlphaSet || !focusColorSet    || !focusOverrideSet || !focusThicknessSet
				 || !siteExpireDateSet || !siteNameSet   || !siteNumberSet) {
			SystemValidationServiceInterface systemValidationService = null;
			UrlGeneratorInterface urlGeneratorService = null;
			SASPreferences preferences = null;
			DAVContentServiceInterface davContentService = null;
			ConfigurationServiceInterface configurationService = null;
			ApplicationContext ac = null;

			try {
				// Each bean is fetched in its own try block, so one missing bean is logged and
				// leaves only its own variable null.
				ac = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
			} catch(Exception e) {
				logger.error("Exception getting the Spring ApplicationContext", e); //$NON-NLS-1$
			}

			if (ac != null) {
				try {
					systemValidationService = ac.getBean("systemValidationService", SystemValidationServiceInterface.class); //$NON-NLS-1$
					if (null == systemValidationService) {
						throw new IllegalStateException("Cannot obtain SystemValidationServiceInterface from Spring's ApplicationContext."); //$NON-NLS-1$
					}
					if(systemValidationService != null) {
						SASSite site = systemValidationService.getSiteInformation();
						if(site != null) {
							if (!siteExpireDateSet) {
								// The expiry is sent as a number only when it is greater than
								// zero.
								long siteExpireDate = site.getExpireDate().getTime();
								if (siteExpireDate > 0) {
									appendFlashvars(SITE_EXPIRE_DATE_FLASHVAR, String.valueOf(siteExpireDate));
								}
							}
							if (!siteNameSet) {
								String siteName = site.getName();
								if (siteName != null && siteName.length() > 0) {
									appendFlashvars(SITE_NAME_FLASHVAR, siteName);
								}
							}
							if (!siteNumberSet) {
								int siteNumber = site.getNumber();
								// Added whenever a site object exists and no value was supplied,
								// including a site number of 0.
								appendFlashvars(SITE_NUMBER_FLASHVAR, String.valueOf(siteNumber));
							}
						}
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), e); //$NON-NLS-1$
				}

				try {
					urlGeneratorService = ac.getBean("svcs.urlGenerator", UrlGeneratorInterface.class); //$NON-NLS-1$
					if (null == urlGeneratorService) {
						throw new IllegalStateException("Cannot obtain UrlGeneratorInterface from Spring's ApplicationContext."); //$NON-NLS-1$
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), e); //$NON-NLS-1$
				}

				try {
					configurationService = ac.getBean("svcs.configurationService", ConfigurationServiceInterface.class); //$NON-NLS-1$
					if (null == configurationService) {
						throw new IllegalStateException("Cannot obtain ConfigurationServiceInterface from Spring's ApplicationContext."); //$NON-NLS-1$
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), e); //$NON-NLS-1$
				}
				
				// A warning policy of "false" in any case gives duration "0". Otherwise an
				// interval of "5" minutes gives "300" seconds. A non-numeric interval throws, is
				// logged, and the flashvar is left out.
				if (configurationService != null){
					try {
						Properties appSettings = null;
						String appName = session.getServletContext().getInitParameter("application-name");
						if (appName != null){
							appSettings = configurationService.getSettings(appName);
						}
						if (appSettings != null){
							String isTimeoutWarning= appSettings.getProperty(POLICY_DISPLAY_SESSION_TIMEOUT_WARNING);
							if (isTimeoutWarning==null||!isTimeoutWarning.equalsIgnoreCase("false")){
								String timeoutWarningDuration=appSettings.getProperty(APP_SESSION_TIMEOUT_WARNING_INTERVAL);// in minutes
								// set the time to display the warning msg in seconds
								if (timeoutWarningDuration!=null&&!flashvarsMap.containsKey(TIMEOUT_WARNING_DURATION_FLASHVAR)){
									int minutes = Integer.valueOf(timeoutWarningDuration).intValue();
									int duration=minutes * 60;
									appendFlashvars(TIMEOUT_WARNING_DURATION_FLASHVAR, Integer.toString(duration));
								}
								
							}else if (!flashvarsMap.containsKey(TIMEOUT_WARNING_DURATION_FLASHVAR)){// to disable the time out warning message
									appendFlashvars(TIMEOUT_WARNING_DURATION_FLASHVAR, "0");
								}
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				
				// determine if locale is RTL enabled
				if (!flashvarsMap.containsKey(LOCALE_IS_RTL_FLASHVAR)) {
					if (isRTLEnabled(req.getLocale(), configurationService, logger)) {
						appendFlashvars(LOCALE_IS_RTL_FLASHVAR, Boolean.TRUE.toString());
					}
					else {
						appendFlashvars(LOCALE_IS_RTL_FLASHVAR, Boolean.FALSE.toString());				
					}
					logger.debug(LOCALE_IS_RTL_FLASHVAR + " flashVar set to:" + flashvarsMap.get(LOCALE_IS_RTL_FLASHVAR)); //$NON-NLS-1$						
				}

				try{
					// The theme is taken when non-empty, invertColors only when it equals "true"
					// ignoring case, and the focus settings whenever non-null. Setting the flags
					// keeps the DAV global default theme from replacing a preference theme.
					preferences = ac.getBean("preferences", SASPreferences.class); //$NON-NLS-1$
					if (null == preferences) {
						throw new IllegalStateException("Cannot obtain SASPreferences from Spring's ApplicationContext."); //$NON-NLS-1$
					}
					if(preferences != null) {
						if (!themeNameSet) {
							String theme = preferences.getPreference(FLEX_THEME_DEFAULT_PREFERENCE);
							if(theme != null && theme.length() > 0) {
								logger.debug("theme flashVar set from preferences:"+theme); //$NON-NLS-1$
								appendFlashvars(THEME_FLASHVAR, theme);
								themeNameSet = true;
							}
						}
						if(!invertColorsSet) {
							String invertColors = preferences.getPreference(INVERT_COLORS_PREFERENCE);
							if(invertColors != null && invertColors.equalsIgnoreCase("true")) { //$NON-NLS-1$
								logger.debug("inverColors flashVar set from preferences:"+invertColors); //$NON-NLS-1$
								appendFlashvars(INVERT_COLORS_FLASHVAR, invertColors);
								invertColorsSet = true;
							}
						}
						if(!focusAlphaSet) {
							String focusAlpha = preferences.getPreference(FOCUS_ALPHA_PREFERENCE);
							if(focusAlpha != null) {
								logger.debug("focusAlpha flashVar set from preferences:"+focusAlpha); //$NON-NLS-1$
								appendFlashvars(FOCUS_ALPHA_FLASHVAR, focusAlpha);
								focusAlphaSet = true;
							}
						}
						if(!focusColorSet) {
							String focusColor = preferences.getPreference(FOCUS_COLOR_PREFERENCE);
							if(focusColor != null) {
								logger.debug("focusColor flashVar set from preferences:"+focusColor); //$NON-NLS-1$
								appendFlashvars(FOCUS_COLOR_FLASHVAR, focusColor);
								focusColorSet = true;
							}
						}
						if(!focusOverrideSet) {
							String focusOverride = preferences.getPreference(FOCUS_OVERRIDE_PREFERENCE);
							if(focusOverride != null) {
								logger.debug("focusOverride flashVar set from preferences:"+focusOverride); //$NON-NLS-1$
								appendFlashvars(FOCUS_OVERRIDE_FLASHVAR, focusOverride);
								focusOverrideSet = true;
							}
						}
						if(!focusThicknessSet) {
							String focusThickness = preferences.getPreference(FOCUS_THICKNESS_PREFERENCE);
							if(focusThickness != null) {
								logger.debug("focusThickness flashVar set from preferences:"+focusThickness); //$NON-NLS-1$
								appendFlashvars(FOCUS_THICKNESS_FLASHVAR, focusThickness);
								focusThicknessSet = true;
							}
						}
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), e); //$NON-NLS-1$
				}

				try{
					// Fetched here but used only inside the URL-generator block below.
					davContentService = ac.getBean("davContentService", DAVContentServiceInterface.class); //$NON-NLS-1$
					if (null == davContentService) {
						throw new IllegalStateException("Cannot obtain DAVContentService from Spring's ApplicationContext."); //$NON-NLS-1$
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), e); //$NON-NLS-1$
				}
			}
			else {
				// Without a Spring context, none of the site, timeout, RTL, preference, theme or
				// help values are added.
				logger.error("Spring ApplicationContext is null. Some required properties will not be passed into the Flash application."); //$NON-NLS-1$
			}

			// All URL-based values, including the DAV theme lookups nested below, need the URL
			// generator; without it the global default theme and custom themes are not looked up.
			if (urlGeneratorService != null) {
				if(!themesURISet) {
					try {
						// Kept unencoded in the field for parseThemeXML; an empty result is logged
						// as an error and the flashvar is left out.
						this.themesURI = urlGeneratorService.getRootUrl(FLEX_THEMES_SOFTWARE_COMPONENT);
						if(themesURI != null && themesURI.length() > 0) {
							appendFlashvars(THEMES_URI_FLASHVAR, URLEncoder.encode(this.themesURI, "UTF-8")); //$NON-NLS-1$
							themesURISet = true;
						} else {
							throw new IllegalStateException("Could not determine themesURI URL from metadata."); //$NON-NLS-1$
						}
					} catch(Exception e) {
						logger.error(e.getMessage(), e); //$NON-NLS-1$
					}
				}

				// Errors in the three lookups are ignored, so a failed or null
				// configurationService falls through to the 9.2 lookup; only a final empty result
				// is logged.
				if(!webdocBaseURLSet) {
					String webdocBaseURL = null;
					
					// first try the 9.3 help viewer
					try {
						if (configurationService.isRegistered(WEB_DOC_SOFTWARE_COMPONENT_9_3)) {
							webdocBaseURL = urlGeneratorService.getRootUrl(WEB_DOC_SOFTWARE_COMPONENT_9_3);
						}
					} catch (Exception e) {
						 // ignore
					}
					// then the help viewer without a version
					try {
						if (webdocBaseURL == null && configurationService.isRegistered(WEB_DOC_SOFTWARE_COMPONENT_NO_VERSION)) {

							webdocBaseURL = urlGeneratorService.getRootUrl(WEB_DOC_SOFTWARE_COMPONENT_NO_VERSION);
						}
					} catch (Exception e) {
						 // ignore
					}
					// finally fall back on the 9.2 configuration
					try {
						if (webdocBaseURL == null) {
							webdocBaseURL = urlGeneratorService.getRootUrl(WEB_DOC_SOFTWARE_COMPONENT);
						}
					} catch(Exception e) {
						 // ignore
					}
					
					try {
						if(webdocBaseURL != null && webdocBaseURL.length() > 0) {

							appendFlashvars(WEBDOC_BASE_URL_FLASHVAR, URLEncoder.encode(webdocBaseURL, "UTF-8")); //$NON-NLS-1$
							webdocBaseURLSet = true;
						} else {
							throw new IllegalStateException("Could not determine webdocBaseURL from metadata."); //$NON-NLS-1$
						}
					} catch(Exception e) {
						logger.error(e.getMessage(), e); //$NON-NLS-1$
					}
				}

				if (davContentService != null) {
					String globalDefaultTheme = null;
					if(!globalDefaultThemeSet) {
						try {
							// Reads the contents of FlexCustomThemes/GlobalDefaultTheme from DAV
							// when that item exists and uses the text as the global default theme
							// name.
							ContentDTO contentDTO = new ContentDTO();
							contentDTO.setPath("FlexCustomThemes/");
							contentDTO.setFileName("GlobalDefaultTheme");

							if (davContentService.contentExists(contentDTO)) {
								ContentDTO resultDTO = davContentService.getItem(contentDTO);
								globalDefaultTheme = new String(resultDTO.getContents());
								if(globalDefaultTheme != null && globalDefaultTheme.length() > 0) {
									appendFlashvars(GLOBAL_DEFAULT_THEME_FLASHVAR, globalDefaultTheme);
									globalDefaultThemeSet = true;
								}
							}
						} catch(Exception e) {
							logger.error(e.getMessage(), e); //$NON-NLS-1$
						}
					}

					// Theme priority is flashvars attribute, then preference, then the DAV global
					// default.
					if(!themeNameSet && globalDefaultThemeSet) {
						appendFlashvars(THEME_FLASHVAR, flashvarsMap.get(GLOBAL_DEFAULT_THEME_FLASHVAR));
						themeNameSet = true;
					}

					// Custom themes count as enabled when the item FlexCustomThemes/Enabled
					// exists; the URI is the theme designer root plus "/CustomThemeDavServlet".
					if(!customThemesURISet) {
						try{
							ContentDTO contentDTO = new ContentDTO();
							contentDTO.setPath("FlexCustomThemes/");
							contentDTO.setFileName("Enabled");
							boolean customThemesEnabled = davContentService.contentExists(contentDTO);
							if (customThemesEnabled) {
								logger.debug("Custom Themes are enabled from DAV"); //$NON-NLS-1$
								customThemesURI = urlGeneratorService.getRootUrl(FLEX_THEME_DESIGNER_SOFTWARE_COMPONENT);
								if(customThemesURI != null && customThemesURI.length() > 0) {
									logger.debug("customThemesURI flashVar set:"+customThemesURI); //$NON-NLS-1$
									customThemesURI += "/CustomThemeDavServlet"; //$NON-NLS-1$
									appendFlashvars(CUSTOM_THEMES_URI_FLASHVAR, URLEncoder.encode(customThemesURI, "UTF-8")); //$NON-NLS-1$
									customThemesURISet = true;
								} else {
									logger.warn("customThemesURI flashVar not set though custom themes are enabled."); //$NON-NLS-1$
								}

							}
						}catch(Exception e) {
							logger.error(e.getMessage(), e); //$NON-NLS-1$
						}
					}
				}
			}
		}

		// Resolve Splash Screen from Theme specified externally or out of the box.
		if (themeNameSet) {
			isSplashAssetFound = flashvarsMap.containsKey(EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR);
			currentThemePointer = flashvarsMap.get(THEME_FLASHVAR);
		
			parseThemeXML(this.customThemesURI, null);
		
			if (currentThemePointer != null) {
				parseThemeXML(this.themesURI, THEMES_VERSION);
			}
			
		}


		//PUT LIVE VARS INTO STRING
		Iterator<String> names = flashvarsMap.keySet().iterator();
		StringBuffer sb = new StringBuffer();

		while(names.hasNext()) {
			String name = names.next();
			String value = flashvarsMap.get(name);
			sb.append(name);
			sb.append("="); //$NON-NLS-1$
			sb.append(value);

			if(names.hasNext()) {
				sb.append("&"); //$NON-NLS-1$
			}
		}

		return sb.toString();
	}

	/**
	 * Walks the Application Theme inheritance hierarchy in the Themes.xml file to collect the splashAsset and splashBackground.
	 * The first theme in the hierarchy that defines a value wins.
	 * @param uri The path to either the default themes or the custom themes.
	 * @param version The version of the Application Theme xml. Null when resolving from custom themes.
	 */
	private void parseThemeXML(String uri, String version) {

		// Nothing to look up once both values are known, e.g. after setBgColor and a supplied
		// splash URL.
		if (isSplashAssetFound && isSplashBGColorFound)
			return;

		if (uri != null && uri.length() > 0) {

			try {
				boolean doneSearchingThemesXML = false;
				URL themesURL = null;
				if (version != null) {
					themesURL = new URL(uri + "/" + version + "/" + "Themes.xml");
				} else {
					themesURL = new URL(uri + "/" + "Themes.xml");
				}
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs from the themes file
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder parser = builderFactory.newDocumentBuilder();
				Document themeDoc;
				// The stream is closed when parsing ends, even if parse throws.
				try (InputStream themesIS = themesURL.openStream()) {
					themeDoc = parser.parse(themesIS);
				}
				NodeList nodeList = themeDoc.getElementsByTagName("ApplicationTheme"); //$NON-NLS-1$
				if (null == nodeList || nodeList.getLength() == 0) // no themes defined
					doneSearchingThemesXML = true;

				// Looks up the current theme by name, takes whichever missing value that node
				// defines, then follows inheritsFrom. The search ends when both values are found,
				// a name is not in the file, or a node has no parent.
				while (!doneSearchingThemesXML) {
					Element node = getThemeNodeFromList(nodeList, currentThemePointer);
					if (null == node) {
						doneSearchingThemesXML = true;
					} else {
						if (!isSplashAssetFound) {
							String splashAssetAttribute = null;
							// The transition attributes replace the normal ones when a transition
							// splash was requested or a back link is shown.
							if (useTransitionSplashScreen || isBackLinkFound)
							splashAssetAttribute = node.getAttribute(TRANSITION_SPLASH_ASSET);
							else
							splashAssetAttribute = node.getAttribute(SPLASH_ASSET);
							if (splashAssetAttribute != null && splashAssetAttribute.length() > 0) {
								if (version != null) {
									// The path uses the theme that defined the asset, not the one
									// first requested: Blue inheriting from Base, where Base
									// defines splash.swf, gives
									// uri/3.5/ApplicationThemes/Base/splash.swf.
									appendFlashvars(EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR, uri + "/" + version
											+ "/ApplicationThemes/" + currentThemePointer + "/" + splashAssetAttribute);
								} else {
									appendFlashvars(EXTERNAL_SPLASH_SCREEN_URL_FLASHVAR, uri
											+ "/ApplicationThemes/" + currentThemePointer + "/" + splashAssetAttribute);
								}
								isSplashAssetFound = true;
							}
						}

						if (!isSplashBGColorFound) {
							String splashBGColorAttribute = null;
							if (useTransitionSplashScreen || isBackLinkFound)
							splashBGColorAttribute = node.getAttribute(TRANSITION_SPLASH_BG_COLOR);
							else
							splashBGColorAttribute = node.getAttribute(SPLASH_BG_COLOR);
							if (splashBGColorAttribute != null && splashBGColorAttribute.length() > 0) {
								// Put without a containsKey check, and bgColor is also replaced,
								// so the body CSS and embed bgcolor use the theme color.
								appendFlashvars(SPLASH_BG_COLOR_FLASHVAR, splashBGColorAttribute);
								isSplashBGColorFound = true;

								bgColor = splashBGColorAttribute;
							}

						}

						if (isSplashAssetFound && isSplashBGColorFound) {
							doneSearchingThemesXML = true;
						} else {
							String inheritsFromAttribute = node.getAttribute("inheritsFrom"); //$NON-NLS-1$
							if (inheritsFromAttribute != null && inheritsFromAttribute.length() > 0) {
								currentThemePointer = inheritsFromAttribute;
							} else {
								currentThemePointer = null;
								doneSearchingThemesXML = true;
							}
						}
					}
				}

			} catch (Exception e) {
				Logger logger = Logger.getLogger(ApplicationTag.class.getName());
				logger.warn(e.getMessage());
				logger.debug(e.getMessage(), e);
			}

		}

	}


	/**
	 * Returns the first element whose name attribute equals theme. A null theme matches nothing,
	 * because getAttribute returns "" for a missing attribute.
	 */
	private Element getThemeNodeFromList(NodeList nl, String theme) {
		for (int i = 0; i < nl.getLength(); i++) {
			Element node = (Element) nl.item(i);
			if (node.getAttribute("name").equals(theme)) { //$NON-NLS-1$
				return node;
			}
		}
		return null;
	}

	/**
	 * if an exception occurs in the body this will rethrow the exception.
	 */
	public void doCatch(Throwable t) throws Throwable {
		// Rethrows so the body's exception reaches the container; doFinally still runs afterwards.
		throw t;
	}

	/**
	 * finally clean things up
	 */
	public void doFinally() {
		// Clears per-use state but keeps attribute values for a pooled handler's next use.
		initialize(false);
	}

	/*
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	public void release() {
		super.release();
		// Restores every attribute default as well as the per-use state.
		initialize(true);
	}

	/**
	 * Returns true if Right To Left locales are supported, false otherwise
	 * 
	 * @param locale
	 *            The user's locale
	 * @param configService
	 *            An instantiated configuration service used to lookup the RTL
	 *            setting
	 * @param logger
	 *            A log4j Logger
	 * @return true if RTL languages are supported, false otherwise
	 */
	private boolean isRTLEnabled(Locale locale, ConfigurationServiceInterface configService,
			Logger logger) {
		// Compares only language codes, ignoring case, against each comma-separated entry of
		// RTL.SupportedLocales after LocaleUtil.getLocaleFromString. Entries are not trimmed, and
		// any exception is logged and gives false.
		boolean rtl = false;

		try {
			ServletContext context = pageContext.getServletContext();
			String applicationName = context.getInitParameter("application-name");

			logger.debug("isRTLEnabled(), application name= " + applicationName); //$NON-NLS-1$
			logger.debug("isRTLEnabled(), user's locale language= " + locale.getLanguage()); //$NON-NLS-1$
			
			Properties settings = configService.getSettings(applicationName);
			if (null != settings) {
				String rtlLocales = settings.getProperty("RTL.SupportedLocales");
				// A missing or blank setting means no locale is right-to-left.
				if (null != rtlLocales && rtlLocales.trim().length() != 0) {
					logger.debug("isRTLEnabled(), RTL locales are: " + rtlLocales); //$NON-NLS-1$
					String[] locales = rtlLocales.split(","); //$NON-NLS-1$

					for (int i = 0; i < locales.length; i++) {
						Locale tempLocale = LocaleUtil.getLocaleFromString(locales[i]);
						if (tempLocale.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
							rtl = true;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e); //$NON-NLS-1$
		}

		logger.debug("localeIsRTL=" + Boolean.toString(rtl)); //$NON-NLS-1$

		return rtl;
	}
}
