/*
 * File-pattern subscription request adding nothing beyond its guid and pattern fields.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

public interface FilePatternSubscriptionDeleteRequest extends FilePatternSubscriptionRequest
{
}
