package com.welvitro.ccollab.scm;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Remembers for a while which user, from which host, was allowed to read a depot path through
 * an SCM configuration, so the SCM is not asked again on every request.
 */
final class ScmAccessPermissionCache {

  private static final Cache<List<Object>, Boolean> TOKENS = CacheBuilder.newBuilder()
      .expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(10000).build();

  private ScmAccessPermissionCache() {
  }

  private static List<Object> key(ScmConfig config, String depotPath, User user, InetAddress host) {
    return Arrays.<Object>asList(config.getId(), depotPath, user.getId(), host);
  }

  static boolean hasAccess(ScmConfig config, String depotPath, User user, InetAddress host) {
    return TOKENS.getIfPresent(key(config, depotPath, user, host)) != null;
  }

  static void addAccessToken(ScmConfig config, String depotPath, User user, InetAddress host) {
    TOKENS.put(key(config, depotPath, user, host), Boolean.TRUE);
  }
}
