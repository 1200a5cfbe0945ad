/*
 * The three participant roles: moderator, reviewer and observer.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public enum Role {
    MODERATOR, REVIEWER, OBSERVER
}
