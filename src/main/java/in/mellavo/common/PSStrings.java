/*
 * Holds fixed user-facing messages, a generic failure text and a no-friends prompt, as constants.
 */
package in.mellavo.common;

public class PSStrings {
    public static final String errorGeneric = "Unable to complete action. Please try again in some time.";
    public static final String noFriends = "You have not selected any friends. Please select a friend to continue.";
}
