package com.ralnoro.taglib.flex;

/**
 * The flashvar tag: gives the enclosing application tag a flashvar.
 */
public class FlashvarTag extends NameValueTag {
	private static final long serialVersionUID = 1L;

	protected void addTo(ApplicationTag application) {
		application.appendFlashvars(name, value);
	}
}
