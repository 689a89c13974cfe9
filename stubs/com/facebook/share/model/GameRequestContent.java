package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK's GameRequestContent: message, title and comma-separated recipients. */
public class GameRequestContent {
    private final String message;
    private final String title;
    private final List<String> recipients;

    private GameRequestContent(Builder b) {
        message = b.message;
        title = b.title;
        recipients = new ArrayList<>();
        for (String id : (b.to == null ? "" : b.to).split(",")) {
            if (!id.trim().isEmpty()) {
                recipients.add(id.trim());
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    /**
     * Only message, title and recipients can be set; the SDK's builder also takes an action type,
     * object id, filters, suggestions and data.
     */
    public static class Builder {
        private String message;
        private String title;
        private String to;

        public Builder setMessage(String value) {
            message = value;
            return this;
        }

        public Builder setTitle(String value) {
            title = value;
            return this;
        }

        public Builder setTo(String value) {
            to = value;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
