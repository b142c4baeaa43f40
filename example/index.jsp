<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.ralnoro.framework.commons.util.*,com.ralnoro.services.user.UserContext,com.ralnoro.svcs.authentication.client.SecurityContext" %>
<%@ taglib prefix="fx" uri="http://www.ralnoro.com/taglib/flex" %>
<%
	// Sign-in stand-in: what the platform's sign-in and navigation put in the session.
	session.setAttribute("waf_security", new SecurityContext("demo", "u1001"));
	session.setAttribute("sasUserContext_s", new UserContext(Collections.singletonMap("Flex Example",
			Collections.singleton("ViewReports")), null));
	Stack<Breadcrumbs> backStack = new Stack<>();
	backStack.push(new Breadcrumbs(Collections.singletonList(new BackToLink("Portal", "/portal"))));
	session.setAttribute("sas.framework.BackURLStack", backStack);
%>
<!DOCTYPE html>
<html>
<head><title>Flex taglib example</title></head>
<body>
<fx:application swf="Example" flashvars="mode=demo&debug" backLinksEnabled="true" enhancedContextMenuEnabled="true" browserUnloadWarningEnabled="true">
	<fx:flashvar name="locale" value="en_US"/>
	<fx:parameter name="wmode" value='"opaque"'/>
	<fx:attribute name="styleclass" value='"flex"'/>
</fx:application>
</body>
</html>
