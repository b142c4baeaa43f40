// Stand-in for the platform's servlet helper: the web app's session-timeout page, built from the request.
package com.ralnoro.svcs.webapp.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
	public static String getTimeoutUrl(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath() + "/TimedOut.jsp";
	}
}
