package com.ralnoro.taglib.flex;

/**
 * The attribute tag: gives the enclosing application tag an embed attribute.
 */
public class AttributeTag extends NameValueTag {
	private static final long serialVersionUID = 1L;

	protected void addTo(ApplicationTag application) {
		application.addAttribute(name, value);
	}
}
