/*
 * Holds a Bitbucket push event body as bound by Jackson: "actor" fills user, while push and
 * repository bind by field name. Every derived accessor reads the first entry of push.changes.
 * getBranch returns null when any link in that chain is missing. getHeadHash and getCommits follow
 * the chain without checks, so a missing push, an empty changes list or a null head makes them
 * throw. The derived getters are JsonIgnore'd, so serialization writes only the bound fields.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPush;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketUser;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class BitbucketPushPayload implements RemoteSystemPushPayload {

	@JsonProperty("actor")
	private BitbucketUser user;

	private BitbucketPush push;

	private BitbucketRepository repository;

	public BitbucketUser getUser() {
		return user;
	}

	public void setUser(BitbucketUser user) {
		this.user = user;
	}

	public BitbucketPush getPush() {
		return push;
	}

	public void setPush(BitbucketPush push) {
		this.push = push;
	}

	@Override
	public BitbucketRepository getRepository() {
		return repository;
	}

	public void setRepository(BitbucketRepository repository) {
		this.repository = repository;
	}

	@JsonIgnore
	@Override
	public String getUsername() {
		return getUser().getUsername();
	}

	@JsonIgnore
	@Override
	public String getBranch() {
		// The checks short-circuit left to right; for example, a push whose changes list is empty
		// returns null before get(0) could raise IndexOutOfBoundsException.
		return getPush() == null || CollectionUtils.isEmpty(getPush().getChanges()) || getPush().getChanges().get(0) == null || getPush().getChanges().get(0)
				.getHead() == null ? null : getPush().getChanges().get(0).getHead().getName();
	}

	@JsonIgnore
	@Override
	public String getHeadHash() {
		return getPush().getChanges().get(0).getHead().getCommit().getHash();
	}

	@JsonIgnore
	public List<BitbucketSaasCommit> getCommits() {
		return getPush().getChanges().get(0).getCommits();
	}
}
