/*
 * Checks Validator.validate on XML page views fed through a PageData whose stream is the given
 * text. A null result means the page passes; otherwise the array holds messages, and the tests
 * check their count and text for misplaced nested tags and for text that is not XML.
 */
package com.ralnoro.taglib.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.ValidationMessage;

import org.junit.Test;

/**
 * The page validator, given the XML view of a page as the container hands it on.
 */
public class ValidatorTest {

	private static ValidationMessage[] validate(String page) {
		return validate(new Validator(), page);
	}

	private static ValidationMessage[] validate(Validator validator, String page) {
		// The prefix "fx" and this URI match the namespace that page() declares for the taglib.
		return validator.validate("fx", "http://www.ralnoro.com/taglib/flex", new PageData() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	private static String page(String body) {
		return "<jsp:root xmlns:jsp='http://java.sun.com/JSP/Page' xmlns:fx='http://www.ralnoro.com/taglib/flex'>"
				+ body + "</jsp:root>";
	}

	@Test
	public void passesTagsNestedInApplication() {
		assertNull(validate(page("<fx:application swf='a'><fx:flashvar name='n' value='v'/>"
				+ "<fx:parameter name='n' value='v'/><fx:attribute name='n' value='v'/></fx:application>")));
	}

	@Test
	public void refusesTagsOutsideApplicationOnce() {
		// Two misplaced tags are expected to give a single message, not one message for each.
		ValidationMessage[] messages = validate(page("<fx:parameter name='n' value='v'/><fx:attribute name='n' value='v'/>"));
		assertEquals(1, messages.length);
		assertEquals("flashvar, parameter, and attribute must be nested within application.", messages[0].getMessage());
		assertEquals(1, validate(page("<fx:flashvar name='n' value='v'/>")).length);
	}

	@Test
	public void refusesAPageItCannotParse() {
		// Text that is not XML is expected to give the generic message rather than the nesting
		// message.
		assertEquals("Error using this taglib.", validate("<%@ not xml")[0].getMessage());
	}

	@Test
	public void passesAGoodPageAfterABadOneWithTheSameValidator() {
		// One validator reused: a page that fails must not make the next good page fail too.
		Validator validator = new Validator();
		assertEquals(1, validate(validator, page("<fx:flashvar name='n' value='v'/>")).length);
		assertNull(validate(validator, page("<fx:application swf='a'/>")));
	}
}
