package com.talvirio.privacyprotection.http;

/**
 * The stat server's address, read only here. The system property privacy.server overrides the
 * default, e.g. -Dprivacy.server=http://127.0.0.1:8080 for the stand-in in stubs/.
 */
public class ServerConfig {

	public static final String PROPERTY = "privacy.server";
	private static final String DEFAULT_SERVER = "http://203.0.113.1";

	public static final String FEEDBACK = "/userstatnew/comments.php";
	public static final String UPDATE = "/userstatnew/update.php";
	public static final String ATTEND = "/userstatnew/attend.php";

	/** The server's address followed by path. */
	public static String url(String path) {
		return System.getProperty(PROPERTY, DEFAULT_SERVER) + path;
	}
}
