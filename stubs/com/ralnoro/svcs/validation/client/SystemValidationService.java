// Stand-in for the site licence server: there is none here, so it always refuses.
package com.ralnoro.svcs.validation.client;

public class SystemValidationService implements SystemValidationServiceInterface {
	public SASSite getSiteInformation() {
		throw new IllegalStateException("No site licence server: site information refused.");
	}
}
