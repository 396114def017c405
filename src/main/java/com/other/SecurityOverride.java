package com.other;

/**
 * Marks a page that is served without a session, such as the login, install and public pages.
 */
public interface SecurityOverride {
}
