/*
 * Kind of change made to a file, with the lowercase names Jackson uses in JSON. fromDiffChunk
 * infers the kind from a file's diff chunks.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.diffs.DiffChunk;

import java.util.List;

public enum FileStatus {
  @JsonProperty("added")
  ADDED,
  @JsonProperty("modified")
  MODIFIED,
  @JsonProperty("renamed")
  RENAMED,
  @JsonProperty("removed")
  REMOVED,
  @JsonProperty(value = "merge conflict")
  MERGE_CONFLICT,
  /**
   * Has no JsonProperty, so Jackson uses the constant name.
   */
  UNDEFINED;

  /**
   * With several chunks, only the first chunk's names decide the result. It is RENAMED when
   * neither name is "/dev/null" or the other excluded value and the names differ; otherwise it is
   * MODIFIED. For a single chunk, insertion, modification, deletion and copy are tested in that
   * order, and the first match wins. An empty list, or a single chunk matching none of the tests,
   * gives UNDEFINED.
   */
  public static FileStatus fromDiffChunk(List<DiffChunk> fileDiffChunks) {
    if (fileDiffChunks.size() > 1) {
      DiffChunk chunk = fileDiffChunks.get(0);
      return (!chunk.prevFileName.equals("00000000") && !chunk.prevFileName.equals("/dev/null")
              && !chunk.nextFileName.equals("00000000") && !chunk.nextFileName.equals("/dev/null")
              && !chunk.nextFileName.equals(chunk.prevFileName))
              ? RENAMED : MODIFIED;
    } else if (fileDiffChunks.size() == 1) {
      DiffChunk chunk = fileDiffChunks.get(0);
      if (chunk.isInsertion()) return ADDED;
      if (chunk.isModification()) return MODIFIED;
      if (chunk.isDeletion()) return REMOVED;
      if (chunk.isCopy()) return RENAMED;
    }
    return UNDEFINED;
  }
}
