// Stand-in for the platform's DAV content service: the items are the files under a configured folder.
package com.ralnoro.svcs.dav.client;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

public class DAVContentService implements DAVContentServiceInterface {
	private Resource folder;

	public void setFolder(Resource folder) {
		this.folder = folder;
	}

	public boolean contentExists(ContentDTO content) {
		try {
			return item(content).exists();
		} catch (IOException e) {
			return false;
		}
	}

	public ContentDTO getItem(ContentDTO content) throws IOException {
		ContentDTO result = new ContentDTO();
		result.setPath(content.getPath());
		result.setFileName(content.getFileName());
		try (InputStream in = item(content).getInputStream()) {
			result.setContents(StreamUtils.copyToByteArray(in));
		}
		return result;
	}

	private Resource item(ContentDTO content) throws IOException {
		return folder.createRelative(content.getPath() + content.getFileName());
	}
}
