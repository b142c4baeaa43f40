// Stand-in for the platform's system validation (site licence) service client.
package com.ralnoro.svcs.validation.client;

public interface SystemValidationServiceInterface {
	SASSite getSiteInformation();
}
