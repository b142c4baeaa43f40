// Stand-in for the platform's back link: one breadcrumb's label and URL.
package com.ralnoro.framework.commons.util;

public class BackToLink {
	private final String label;
	private final String url;

	public BackToLink(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public String getURL() {
		return url;
	}
}
