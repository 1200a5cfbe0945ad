/*
 * Contract for one changelist inside a review summary: its SCM materials, identifiers, authors,
 * name, description, date and file entries, with listener registration for changes to that
 * changelist.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public interface IReviewSummaryChangelist {

  IScmMaterials getScmMaterials();

  Set<Integer> getIds();

  String getScmId();

  ArrayList<String> getAuthors();

  String getName();

  String getDescription();

  Date getDate();

  ArrayList<? extends IReviewSummaryFile> getFiles();

  void addChangelistListener(IReviewSummaryChangelistListener listener);

  void removeChangelistListener(IReviewSummaryChangelistListener listener);

}
