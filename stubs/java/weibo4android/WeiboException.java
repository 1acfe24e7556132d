/*
 * Stand-in for weibo4android.WeiboException of the Sina Weibo Java SDK (only what the app uses):
 * a failed call to the Sina open API, with the HTTP status code of the reply (-1 when the service
 * could not be reached).
 */
package weibo4android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(String message) {
		this(message, -1);
	}

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public WeiboException(String message, Exception cause, int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
