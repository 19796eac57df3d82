/*
 * Static logging facade: each method forwards its arguments unchanged to the shared object
 * returned by MRGSLogImpl.getInstance(), so filtering, formatting and output are decided there.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * Class with functions for logs
 */
public final class MRGSLog {
	/**
	 * Other classes, such as MRGSList, also pass this tag straight to android.util.Log.
	 */
	public static final String LOG_TAG = "MRGService";

	private MRGSLog() {
	    /**
	     * Should not be instantiated
	     */
	}

	public static void d(String aMessage) {
	    MRGSLogImpl.getInstance().d(aMessage);
	}

	public static void error(String aMessage) {
		MRGSLogImpl.getInstance().error(aMessage);
	}

	public static void function() {
		MRGSLogImpl.getInstance().function();
	}

	public static void printStackTrace(String aContext) {
		MRGSLogImpl.getInstance().printStackTrace(aContext);
	}

	/**
	 * Package-private, so only classes in games.my.mrgs, such as MRGSMetrics, can log at this
	 * level.
	 */
	static void v(String aMessage) {
		MRGSLogImpl.getInstance().v(aMessage);
	}

	public static void vp(String aMessage) {
		MRGSLogImpl.getInstance().vp(aMessage);
	}

	public static void warning(String aMessage) {
		MRGSLogImpl.getInstance().warning(aMessage);
	}

	public static void error(Throwable aThrowable) {
		MRGSLogImpl.getInstance().error(aThrowable);
	}

	public static void function(boolean isBackground) {
		MRGSLogImpl.getInstance().function(isBackground);
	}

	public static void error(String aMessage, Throwable aThrowable) {
		MRGSLogImpl.getInstance().error(aMessage, aThrowable);
	}

}
