// Stand-in for the Facebook SDK's GameRequestContent (com.facebook.share.model): a game request,
// its title and message.
package com.facebook.share.model;

/**
 * Game request holding the Builder's title and message; toString is what GameRequestDialog.show
 * logs.
 */
public class GameRequestContent {

    private final String title;
    private final String message;

    private GameRequestContent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String toString() {
        return "game request " + title + " : " + message;
    }

    public static class Builder {

        private String title;
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(title, message);
        }
    }
}
