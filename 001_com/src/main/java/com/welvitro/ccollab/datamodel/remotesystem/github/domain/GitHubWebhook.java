/*
 * Maps a GitHub repository webhook: its id, whether it is active, and the config that holds the
 * receiving URL. Whether the webhook is active is served through RemoteSystemWebhook.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemWebhook;

/**
 * Repository webhook; its config holds the receiving URL.
 */
public class GitHubWebhook implements RemoteSystemWebhook {
    /**
     * Primitive int, so a JSON object without an id reads as 0.
     */
    private int id;
    private boolean active;
    /**
     * Has no initial value, so it stays null when the JSON has no config; check it before reading
     * the URL.
     */
    private Config config;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public static class Config {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
