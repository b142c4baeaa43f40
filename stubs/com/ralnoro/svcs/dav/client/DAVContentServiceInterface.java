// Stand-in for the platform's DAV content service client.
package com.ralnoro.svcs.dav.client;

import java.io.IOException;

public interface DAVContentServiceInterface {
	boolean contentExists(ContentDTO content);

	ContentDTO getItem(ContentDTO content) throws IOException;
}
