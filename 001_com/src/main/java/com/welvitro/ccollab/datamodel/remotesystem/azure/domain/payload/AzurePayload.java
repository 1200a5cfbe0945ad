/*
 * Base type for Azure service hook payloads. It holds the event type and a Messages object, and
 * each concrete subclass must supply the repository through getRepository. Messages carries text,
 * html and markdown strings, each null until set.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;

/**
 * Common part of every service hook payload: the event type and the messages describing it.
 */
public abstract class AzurePayload {
    private AzureGitWebHookEventType eventType;
    /**
     * The field and its setter are named message, while the getter is getMessages. Code reading
     * this value must call getMessages.
     */
    private Messages message;

    public AzureGitWebHookEventType getEventType() {
        return eventType;
    }

    public void setEventType(AzureGitWebHookEventType eventType) {
        this.eventType = eventType;
    }

    public Messages getMessages() {
        return message;
    }

    public void setMessage(Messages message) {
        this.message = message;
    }

    public abstract AzureGitRepository getRepository();

    public static class Messages {
        private String text;
        private String html;
        private String markdown;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getHtml() {
            return html;
        }

        public void setHtml(String html) {
            this.html = html;
        }

        public String getMarkdown() {
            return markdown;
        }

        public void setMarkdown(String markdown) {
            this.markdown = markdown;
        }
    }
}
