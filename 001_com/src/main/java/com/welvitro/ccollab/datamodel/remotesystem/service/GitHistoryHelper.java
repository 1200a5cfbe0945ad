/*
 * Orders commits the way git log lists them: newest first by the commits' natural ordering. Any
 * run of commits that share a commit date is reordered so that each commit is followed by its
 * first parent. The run is collected into a set and handed to sortByParent. That method starts
 * from commits that no other commit in the run names as first parent, then follows first-parent
 * links through a map that each visit removes from.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;

public class GitHistoryHelper {
	
	/**
	 * RemoteSystemCommit must be Comparable for the sort; the input list is copied, not reordered.
	 */
	public static List<? extends RemoteSystemCommit> sortAsGitLog(List<? extends RemoteSystemCommit> unsorted){
		List<RemoteSystemCommit> sorted = new ArrayList<RemoteSystemCommit>(unsorted.size());
		List<? extends RemoteSystemCommit> sortedByCommitDate = new ArrayList<RemoteSystemCommit>(unsorted);
		Collections.sort(sortedByCommitDate, Collections.reverseOrder());
		
		Set<RemoteSystemCommit> equalDateCommits = new HashSet<RemoteSystemCommit>();
		for(int i = 0; i < sortedByCommitDate.size(); i++){
			RemoteSystemCommit commit = sortedByCommitDate.get(i);
			// Adjacent equal dates extend the current run. The commit that closes a run is already
			// in the set, so the set is flushed instead of adding that commit again. For example,
			// dates 5,5,3 emit the first two via sortByParent and then the third.
			if(i+1 != sortedByCommitDate.size() && commit.getCommitDate().equals(sortedByCommitDate.get(i+1).getCommitDate())){
				equalDateCommits.add(commit);
				equalDateCommits.add(sortedByCommitDate.get(i+1)); 
			}else if(!equalDateCommits.isEmpty()){
				sorted.addAll(sortByParent(equalDateCommits));
				equalDateCommits.clear();
			}else{
				sorted.add(commit);
			}
		}
		return sorted;
	}
	
	public static List<? extends RemoteSystemCommit> sortAsGitLogReversed(List<? extends RemoteSystemCommit> unsorted){
		List<? extends RemoteSystemCommit> commits = sortAsGitLog(unsorted);
		// Reverses the fresh list returned by sortAsGitLog in place, giving oldest first.
		Collections.reverse(commits);
		return commits;
	}
	
	private static List<? extends RemoteSystemCommit> sortByParent(
			Set<? extends RemoteSystemCommit> unsorted) {
		List<RemoteSystemCommit> sorted = Lists.newArrayListWithExpectedSize(unsorted.size());
		
		Map<String, RemoteSystemCommit> commits = Maps.newHashMapWithExpectedSize(unsorted.size());
		List<String> parents = Lists.newArrayListWithExpectedSize(unsorted.size()); 
		
		for(RemoteSystemCommit commit : unsorted){
			commits.put(commit.getHash(), commit);
			if(!commit.getParentHashes().isEmpty()){
				parents.add(commit.getParentHashes().get(0));
			}
		}
		// A head is a commit that no other commit in the group names as its first parent. If
		// there are several, their chains are emitted in turn in the set's iteration order.
		for(Object head : ListUtils.removeAll(commits.keySet(), parents)){
			addParentCommit(sorted, commits, (String) head);
		}
		return sorted;
	}

	private static void addParentCommit(List<RemoteSystemCommit> sorted,
			Map<String, RemoteSystemCommit> commits, String commitHash) {
		// Removing the commit stops the walk at commits already emitted or outside the run, so a
		// shared parent appears once.
		RemoteSystemCommit commit = commits.remove(commitHash);
		if(commit != null){
			sorted.add(commit);
			if(!commit.getParentHashes().isEmpty()){
				addParentCommit(sorted, commits, commit.getParentHashes().get(0));
			}
		}
	}
}
