package com.ralnoro.taglib.flex;

/**
 * The parameter tag: gives the enclosing application tag an embed parameter.
 */
public class ParameterTag extends NameValueTag {
	private static final long serialVersionUID = 1L;

	protected void addTo(ApplicationTag application) {
		application.addParameter(name, value);
	}
}
