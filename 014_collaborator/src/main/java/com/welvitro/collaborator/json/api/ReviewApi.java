/*
 * Groups seven review sub-APIs, from utilities and phase state to chat, checklist, defect log and
 * remote system links, behind accessors that each build their API on first call with this object's
 * ConnectionOptions. Because they all get that one options object, a new login ticket or server
 * URL set on it reaches each of them at its next batch. A field is null until its accessor runs,
 * and from then on the accessor returns that same instance.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.json.api.review.ChatApi;
import com.welvitro.collaborator.json.api.review.ChecklistApi;
import com.welvitro.collaborator.json.api.review.DefectLogApi;
import com.welvitro.collaborator.json.api.review.ParticipantsApi;
import com.welvitro.collaborator.json.api.review.PhaseStateApi;
import com.welvitro.collaborator.json.api.review.RemoteSystemLinksApi;
import com.welvitro.collaborator.json.api.review.UtilitiesApi;

/**
 * Entry point for reviews. The sub-APIs are created on first request and reused afterwards.
 */
public class ReviewApi extends AbstractApi {
    private UtilitiesApi utilitiesApi = null;
    private PhaseStateApi phaseStateApi = null;
    private ParticipantsApi participantsApi = null;
    private ChatApi chatApi = null;
    private ChecklistApi checklistApi = null;
    private DefectLogApi defectLogApi = null;
    private RemoteSystemLinksApi remoteSystemLinksApi = null;

    /**
     * The options passed here are the object that every sub-API below is given.
     */
    public ReviewApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    public UtilitiesApi utilitiesApi() {
        if (utilitiesApi == null) {
            utilitiesApi = new UtilitiesApi(getConnectionOptions());
        }
        return utilitiesApi;
    }

    public PhaseStateApi phaseStateApi() {
        if (phaseStateApi == null) {
            phaseStateApi = new PhaseStateApi(getConnectionOptions());
        }
        return phaseStateApi;
    }

    public ParticipantsApi participantsApi() {
        if (participantsApi == null) {
            participantsApi = new ParticipantsApi(getConnectionOptions());
        }
        return participantsApi;
    }

    public ChatApi chatApi() {
        if (chatApi == null) {
            chatApi = new ChatApi(getConnectionOptions());
        }
        return chatApi;
    }

    public ChecklistApi checklistApi() {
        if (checklistApi == null) {
            checklistApi = new ChecklistApi(getConnectionOptions());
        }
        return checklistApi;
    }

    public DefectLogApi defectLogApi() {
        if (defectLogApi == null) {
            defectLogApi = new DefectLogApi(getConnectionOptions());
        }
        return defectLogApi;
    }

    /**
     * Follows the same create-once pattern as the other six accessors.
     */
    public RemoteSystemLinksApi remoteSystemLinksApi() {
        if (remoteSystemLinksApi == null) {
            remoteSystemLinksApi = new RemoteSystemLinksApi(getConnectionOptions());
        }
        return remoteSystemLinksApi;
    }
}
