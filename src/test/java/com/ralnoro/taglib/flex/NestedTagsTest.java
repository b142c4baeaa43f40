/*
 * Checks that values from nested flashvar, parameter and attribute tags reach the embed script,
 * with flashvars overriding both the tag's attribute and computed values.
 */
package com.ralnoro.taglib.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The flashvar, parameter and attribute tags nested in the application tag.
 */
public class NestedTagsTest extends TagTestSupport {

	/**
	 * Generic so the caller gets back the same subclass it passed, ready to hand to render.
	 */
	private static <T extends NameValueTag> T nested(T tag, String name, String value) {
		tag.setName(name);
		tag.setValue(value);
		return tag;
	}

	@Test
	public void nestedFlashvarWinsOverAttributeAndComputedValue() throws Exception {
		tag.setFlashvars("locale=fr");
		// The nested "de" is expected to replace "fr" from the flashvars attribute.
		String out = render(nested(new FlashvarTag(), "contextPath", "/given"), nested(new FlashvarTag(), "locale", "de"));
		assertEquals("/given", flashvars(out).get("contextPath"));
		assertEquals("de", flashvars(out).get("locale"));
	}

	@Test
	public void nestedParametersAndAttributesReachTheEmbed() throws Exception {
		String out = render(nested(new ParameterTag(), "wmode", "\"opaque\""), nested(new AttributeTag(), "styleclass", "\"flex\""));
		assertTrue(out.contains("		params.wmode = \"opaque\";"));
		assertTrue(out.contains("		attributes.styleclass = \"flex\";"));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the
		// occurrences: two param elements with wmode.
		assertEquals(2, out.split("<param name=\"wmode\" value=\"opaque\" />", -1).length - 1);
	}
}
