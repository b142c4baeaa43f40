/*
 * Validates a JSP page's XML view for this tag library: it parses the page with a DOM parser set
 * not to load external entities or DTDs, then scans only the root element's direct children. A
 * flashvar, parameter or attribute tag carrying the page's prefix for this library adds a single
 * nesting message, however many occur. Any exception while parsing or scanning adds one generic
 * error message instead. The container calls validate once per page and reads a null result as
 * success.
 */
package com.ralnoro.taglib.flex;

import java.util.ArrayList;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Validator  extends TagLibraryValidator 
{
	public static final String APPLICATION_TAG = "application";
	public static final String INIT_TAG = "init";
	/**
	 * Names are compared after the prefix and colon are stripped from a node name.
	 */
	public static final String FLASHVAR_TAG = "flashvar";
	public static final String PARAMETER_TAG = "parameter";
	public static final String ATTRIBUTE_TAG = "attribute";
	
	public ValidationMessage[] validate(String prefix, String uri, PageData page)
	{
		ArrayList<ValidationMessage> messageList = new ArrayList<>(3);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep the page parse from resolving external entities.
			dbf.setExpandEntityReferences(false);
			dbf.setXIncludeAware(false);
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException pce) {
				// Parser does not support these features; keep its defaults.
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document originalDoc = db.parse(page.getInputStream());
			Element root = originalDoc.getDocumentElement();
	
			// These tags are only valid inside an application tag, so any
			// occurrence directly below the root is a nesting error.
			NodeList nl = root.getChildNodes();
			boolean nestingError = false;
			// Tags nested deeper than the root's children are never examined.
			for (int i=0, len=nl.getLength(); i<len; i++) {
				Node currentNode = nl.item(i);
				String currentNodeName = currentNode.getNodeName();
				// Text and comment nodes have names such as "#text", so they never match a prefix.
				if (currentNodeName.startsWith(prefix + ":")) {
					// With prefix "flex", "flex:flashvar" is cut at index 5, leaving "flashvar".
					String tagName =  currentNodeName.substring(prefix.length() + 1);
					if (tagName.equals(FLASHVAR_TAG)) {
						nestingError = true;
					} else if (tagName.equals(PARAMETER_TAG)) {
						nestingError = true;
					} else if (tagName.equals(ATTRIBUTE_TAG)) {
						nestingError = true;
					}
				}
			}
			if (nestingError) {
				messageList.add(new ValidationMessage("", "flashvar, parameter, and attribute must be nested within application."));
			}
		} catch (Exception e) {
			messageList.add(new ValidationMessage("", "Error using this taglib."));
		}
		// The validator contract reads null as a page with no errors, so an empty list is not
		// returned as an empty array.
		if (messageList.isEmpty()) return null;
		return messageList.toArray(new ValidationMessage[0]);	
	}

}
