// Stand-in for the platform's site information, as the site licence server gives it.
package com.ralnoro.svcs.validation.client;

import java.util.Date;

public interface SASSite {
	Date getExpireDate();

	String getName();

	int getNumber();
}
