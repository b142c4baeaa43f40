package com.ralnoro.taglib.flex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the tags nested in the application tag: each hands its name and value to the
 * enclosing ApplicationTag.
 */
public abstract class NameValueTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int doStartTag() throws JspException {
		addTo((ApplicationTag) findAncestorWithClass(this, ApplicationTag.class));
		return SKIP_BODY;
	}

	protected abstract void addTo(ApplicationTag application);
}
