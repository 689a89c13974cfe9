/*
 * Holds the app's display name in a public, mutable static field.
 */
package app.mediation;

public class AppInfo {
	public static String appName = "Word Search";
}
