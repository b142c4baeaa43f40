// Stand-in for the platform's DAV content transfer object: an item's folder, name and bytes.
package com.ralnoro.svcs.dav.client;

public class ContentDTO {
	private String path;
	private String fileName;
	private byte[] contents;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}
}
