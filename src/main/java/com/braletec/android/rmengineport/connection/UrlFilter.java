package com.braletec.android.rmengineport.connection;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Pattern;

public class UrlFilter
{
	private static boolean enabled;
	private static Pattern[] patterns;
	static Queue<String> blockedUrls = new LinkedList<String>();

	public static void enable(boolean enable) {
		enabled = enable;
	}

	/**
	 * Dots are escaped before '*' becomes a wildcard, so the dot in ".+" stays one. In the host a
	 * '*' stops at '/', '?', '#' and '@', so a host cannot end in the path, query or userinfo. For
	 * example, "*.a.com" becomes "^[^/?#@]+\.a\.com(:\d+)?(\/.*)?". A default port such as ":80"
	 * on http becomes optional.
	 */
	public static void setPatterns(String[] glob) {
		patterns = new Pattern[glob.length];
		for (int i = 0; i < glob.length; ++i) {
	    	String regex = glob[i];
	    	regex = regex.replace(".", "\\.");
	    	int hostEnd = regex.indexOf('/', regex.indexOf("://") + 3);
	    	if (hostEnd < 0)
	    		hostEnd = regex.length();
	    	regex = regex.substring(0, hostEnd).replace("*", "[^/?#@]+") + regex.substring(hostEnd).replace("*", ".+");
	    	String portPart = "";
	    	if (regex.matches("^http:\\/\\/.*:80$"))
	    	{
	    		regex = regex.replace(":80", "");
	    		portPart = "(:80)?";
	    	}
	    	else if (regex.matches("^https:\\/\\/.*:443$"))
	    	{
	    		regex = regex.replace(":443", "");
	    		portPart = "(:443)?";
	    	}
	    	else if (!regex.matches(".*:\\d+$"))
	    	{
	    		portPart = "(:\\d+)?";
	    	}
	    	regex = "^" + regex + portPart + "(\\/.*)?";
	    	patterns[i] = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		}
	}

	public static boolean isAllowed(String url) {
		if (!enabled)
			return true;

		if (!(url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)))
			return true;

		for (Pattern p : patterns) {
			if (p.matcher(url).matches()) {
				return true;
			}
		}

		// Rejected URLs are queued in order for pollBlockedUrl.
		blockedUrls.add(url);
		return false;
	}

	public static String pollBlockedUrl() {
		if (!enabled || blockedUrls.isEmpty())
			return null;
		return blockedUrls.remove();
	}
}
