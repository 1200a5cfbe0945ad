/*
 * Helpers for looking up and matching remote systems: a shared Jackson mapper, maps from
 * repository URL to remote system, duplicate and review lookups through the Engine, and branch URL
 * prefixes for each system token. Azure Git repositories are expanded into all their possible URL
 * forms before they are stored or looked up, so that the different spellings of one repository
 * find the same system.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RemoteSystemUtil {
    /**
     * The mapper is shared and configured once. It ignores unknown JSON properties, reads unknown
     * enum values as null, and accepts a single value where an array is expected and the reverse.
     * Dates are written as local date-time strings without a zone.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        MAPPER.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
        MAPPER.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }
    /**
     * Keys are lower-cased repository URLs, and a later system with the same key replaces an
     * earlier one. The single token applies to every system in the list: with AZURE_GIT each
     * possible URL form becomes its own key for the same system. Systems without a repository are
     * skipped.
     */
    public static Map<String, RemoteSystem> toUrlToRemoteSystemMap(List<RemoteSystem> remoteSystems, RemoteSystemToken token) {
        Map<String, RemoteSystem> repoUrlToRemoteSystem = new HashMap<>();
        for (RemoteSystem remoteSystem : remoteSystems) {
            if (remoteSystem.getRepo() != null) {
                if (RemoteSystemToken.AZURE_GIT.equals(token)) {
                    AzureGitUrlUtil.getPossibleUrls(remoteSystem.getRepo().toLowerCase())
                            .forEach(url -> repoUrlToRemoteSystem.put(url, remoteSystem));
                } else {
                    repoUrlToRemoteSystem.put(remoteSystem.getRepo().toLowerCase(), remoteSystem);
                }
            }
        }
        return repoUrlToRemoteSystem;
    }

    /**
     * All hashes are collected first, so the order of the commits does not matter. A merge commit
     * whose parent hash belongs to the same collection is flagged to be treated as an ordinary
     * commit. Merges whose parent lies outside the collection keep their merge handling.
     */
    public static void processMergeCommits(Collection<? extends RemoteSystemCommit> commits) {
        Set<String> hashes = new HashSet<>(commits.size());
        for (RemoteSystemCommit commit : commits) {
            hashes.add(commit.getHash());
        }

        for (RemoteSystemCommit commit : commits) {
            if (commit.isMerge() && hashes.contains(commit.getParentHash())) {
                commit.setTreatMergeAsUsualCommit(true);
            }
        }
    }

    /**
     * The set removes repeated URL variants before each one is looked up. URLs without a matching
     * remote system are dropped. The URI is used as given, without lower-casing.
     */
    public static List<RemoteSystem> findDuplicates(String token, RemoteSystemConfig config, Engine engine) {
        Set<String> repos = new HashSet<>();
        if (RemoteSystemToken.AZURE_GIT.name().equals(token)) {
            repos.addAll(AzureGitUrlUtil.getPossibleUrls(config.getRepoUri()));
        } else {
            repos.add(config.getRepoUri());
        }
        return repos.stream()
                .map(engine::remoteSystemByRepo)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Only pull-request relations for this id, branch and system are searched. The review of the
     * first relation found is returned, or null when there is none.
     */
    public static Review findReviewForPullRequest(Engine engine, int pullRequestId, String branch, RemoteSystem remoteSystem) {
        List<RemoteSystemReviewRelation> relations = engine.remoteSystemReviewRelationFind(
                10, null, pullRequestId, remoteSystem.getId(), branch, null,
                RemoteSystemReviewRelation.Type.PR.name()
        );
        return relations.isEmpty() ? null : relations.get(0).getReview();
    }

    public static RemoteSystem getRemoteSystem(Engine engine, String repoUri, RemoteSystemToken remoteSystemToken) {
        switch (remoteSystemToken) {
            case AZURE_GIT: return AzureGitUrlUtil.azureGitRemoteSystemByRepo(repoUri, engine);
            default: return engine.remoteSystemByRepo(repoUri);
        }
    }

    /**
     * Returns a prefix to which a branch name is appended. For example, GITHUB gives the
     * repository URL plus "/tree/", then "main". Unlisted tokens give "", which makes the branch
     * links in MessageGeneratingUtil render empty. A token that names no RemoteSystemToken
     * constant makes Enum.valueOf throw IllegalArgumentException.
     */
    public static String getBranchUrl(String token, String rsUrl) {
        RemoteSystemToken rsToken = RemoteSystemToken.valueOf(token);
        switch (rsToken) {
            case AZURE_GIT: return rsUrl + "?version=GB";
            case GITLAB: return rsUrl + "/tree/";
            case GITHUB: return rsUrl + "/tree/";
            case BITBUCKET: return rsUrl + "/branch/";
            case BITBUCKET_SERVER: return rsUrl + "/browse?at=refs%2Fheads%2F";
            default: return "";
        }
    }
}
