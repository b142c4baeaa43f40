// Stand-in for the platform's user context: the capabilities that a signed-in user is granted.
package com.ralnoro.services.user;

import java.util.Set;

public interface UserContextInterface {
	/**
	 * @param softwareComponent the component the capabilities belong to
	 * @param inherited true to include the capabilities inherited through the user's groups
	 */
	Set<String> getCapabilities(String softwareComponent, boolean inherited);
}
