/*
 * Wraps the comparison results as a list of FilesCompareInformation entries, exposed through a
 * single getter and setter pair.
 */
package com.welvitro.collaborator.json.interfaces.diffviewer.response;

import com.welvitro.collaborator.json.interfaces.diffviewer.FilesCompareInformation;

import java.util.List;

public interface FilesCompareInformationResponse {

	List<FilesCompareInformation> getFilesCompareInformationList();

	void setFilesCompareInformationList(List<FilesCompareInformation> filesCompareInformationList);
}
