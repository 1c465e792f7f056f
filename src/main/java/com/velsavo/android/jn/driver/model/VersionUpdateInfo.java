/*
 * Plain holder for the server's version-check result: release notes, apk download URL, a numeric
 * version code and a display name.
 */
package com.velsavo.android.jn.driver.model;

/**
 * 服务器返回的版本更新信息
 */
public class VersionUpdateInfo {
	/**
	 * Text shown as the message of the update prompt.
	 */
	private String content;
	/**
	 * UpdateManager downloads the apk from this address.
	 */
	private String url;
	private int versioncode;
	private String versionname;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}
}
