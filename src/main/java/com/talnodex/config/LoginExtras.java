package com.talnodex.config;

/**
 * Values carried in the login screen's start intent ("TYPE" extra) and the warning types that the
 * notifications count.
 */
public class LoginExtras {

    /** A start of the login screen after logout, with the reason in the "MSG" extra. */
    public static final int TYPE_VALUE = 1;

    /** A start that asks the login screen to kick the user out. */
    public static final int TYPE_KICK_OUT = 2;

    /** noticeType of a warning (预警) in ixnofen_issue_waring_tb. */
    public static final String WARNING = "1";

    /** The warning type whose unread count raises the alert. */
    public static final String DEFAULT_WARNING_TYPE = WARNING;
}
