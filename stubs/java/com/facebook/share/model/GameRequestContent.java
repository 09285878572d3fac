/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook.share.model;

public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    private final String _title;
    private final String _message;
    private final Filters _filters;

    private GameRequestContent(Builder builder) {
        _title = builder._title;
        _message = builder._message;
        _filters = builder._filters;
    }

    public static class Builder {
        private String _title;
        private String _message;
        private Filters _filters;

        public Builder setTitle(String title) { _title = title; return this; }
        public Builder setMessage(String message) { _message = message; return this; }
        public Builder setFilters(Filters filters) { _filters = filters; return this; }
        public GameRequestContent build() { return new GameRequestContent(this); }
    }
}
