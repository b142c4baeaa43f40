// Stand-in for the platform's breadcrumbs: the back links of one page on the session's back stack.
package com.ralnoro.framework.commons.util;

import java.util.List;

public class Breadcrumbs {
	private final List<BackToLink> links;

	public Breadcrumbs(List<BackToLink> links) {
		this.links = links;
	}

	public boolean hasBreadcrumbs() {
		return !links.isEmpty();
	}

	public List<BackToLink> getLinks() {
		return links;
	}
}
