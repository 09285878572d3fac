/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook.share.model;

/**
 * The dialog shows nothing here, so the content keeps nothing.
 */
public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    public static class Builder {
        public Builder setTitle(String title) { return this; }
        public Builder setMessage(String message) { return this; }
        public Builder setFilters(Filters filters) { return this; }
        public GameRequestContent build() { return new GameRequestContent(); }
    }
}
