/*
 * Keeps workspace problem markers in step with the defects of a review's files. The public entry
 * point collects the existing defect markers of each state's marker type and deletes those on
 * files that are no longer in the review. Then, for each review file, it deletes markers whose
 * defect is gone and maps defect locations onto the current local content through LocatorMapper.
 * Finally it creates, retypes or updates one marker per defect. Markers store the review and
 * defect ids as attributes, and the defect id is how existing markers are matched back to defects
 * on a later run. CoreExceptions are logged and rethrown as RuntimeExceptions.
 */
package com.welvitro.collaborator.resources;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IClientFile;
import com.welvitro.ccollab.datamodel.client.IClientFileDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * An enum with no constants holds only static helpers and cannot be instantiated.
 */
public enum DefectMarkerUtils {
	;
	
	/**
	 * The same type ids are used both to search for existing markers and to create new ones, so a
	 * defect's state decides which marker type it gets.
	 */
	private static final DefectState.IDefectStateVisitor<String> MARKER_TYPE_VISITOR = new DefectState.IDefectStateVisitor<String>() {
		public String visitOpen() {
			return "com.welvitro.collaborator.ide.opendefectmarker";
		}
		public String visitFixed() {
			return "com.welvitro.collaborator.ide.fixeddefectmarker";
		}
		public String visitExternal() {
			return "com.welvitro.collaborator.ide.externalizeddefectmarker";
		}
	};

	private static final String ATTR_REVIEW_ID = "reviewId";
	private static final String ATTR_DEFECT_ID = "defectId";
	
	/**
	 * Open defects show as errors, externalized defects as warnings, and fixed defects as info.
	 */
	private static final DefectState.IDefectStateVisitor<Integer> DEFECT_STATE_SEVERITY = new DefectState.IDefectStateVisitor<Integer>() {
		public Integer visitOpen() {
			return IMarker.SEVERITY_ERROR;
		}
		public Integer visitFixed() {
			return IMarker.SEVERITY_INFO;
		}
		public Integer visitExternal() {
			return IMarker.SEVERITY_WARNING;
		}
	};
	
	private static final Function<IClientFile, File> CLIENT_FILE_TO_LOCAL_FILE = new Function<IClientFile, File>() {
		public File apply(IClientFile file) {
			return file.getLocalFile();
		}
	};
	
	private static final Function<IClientFileDefect, Integer> DEFECT_TO_ID = new Function<IClientFileDefect, Integer>() {
		public Integer apply(IClientFileDefect defect) {
			return defect.getDefectId();
		}
	};
	
	/**
	 * Markers are grouped by the local file of their resource so they can be compared with the
	 * review files' local files.
	 */
	private static final Function<IMarker, File> DEFECT_MARKER_TO_LOCAL_FILE = new Function<IMarker, File>() {
		public File apply(IMarker defectMarker) {
			return defectMarker.getResource().getLocation().toFile();
		}
	};
	
	/**
	 * When the attribute cannot be read, the error is logged and -1 is returned, so one bad marker
	 * does not stop the whole update.
	 */
	private static final Function<IMarker, Integer> DEFECT_MARKER_TO_DEFECT_ID = new Function<IMarker, Integer>() {
		public Integer apply(IMarker defectMarker) {
			try {
				return (Integer) defectMarker.getAttribute(ATTR_DEFECT_ID);
			} catch (CoreException e) {
				String msg = "Could not get defect attribute from defect marker " + defectMarker;
				Collaborator.log(msg, e);
				return -1;
			}
		}
	};
		
	/**
	 * Progress is split as 1 unit for finding markers, 1 unit for deleting markers on dropped
	 * files, and 98 units shared across the per-file updates.
	 */
	public static void updateDefectMarkers(List<IClientFile> reviewFiles, IProgressMonitor monitor) {
		
		monitor.beginTask("Updating Markers", 100);
		
		monitor.subTask("Finding existing markers");
		List<IMarker> markers = new ArrayList<IMarker>();
		try{
			// Because includeSubtypes is false, each search covers the whole workspace for exactly
			// one state's marker type.
			for( DefectState state : DefectState.values() ){
				markers.addAll( Arrays.asList( 
						ResourcesPlugin.getWorkspace().getRoot().findMarkers( state.accept(MARKER_TYPE_VISITOR), false, IResource.DEPTH_INFINITE)));
			}
		} catch (CoreException e) {
			RuntimeException ex = new RuntimeException("Could not get list of existing defect markers", e);
			Collaborator.log(ex);
			throw ex;
		}
		monitor.worked(1);
		
		// Multimaps.index builds an immutable snapshot, so deleting markers below does not change
		// the groups being iterated.
		ListMultimap<File, IMarker> markersByFile = Multimaps.index(markers, DEFECT_MARKER_TO_LOCAL_FILE);
		monitor.subTask("Deleting old markers");
		// Delete markers for files not part of the review
		Set<File> reviewLocalFiles = Sets.newHashSet(Iterables.transform(reviewFiles, CLIENT_FILE_TO_LOCAL_FILE));
		// The difference holds files that have markers but are not among the review's local files.
		for (File noLongerReviewedFile : Sets.difference(markersByFile.keySet(), reviewLocalFiles)) {
			for (IMarker marker : markersByFile.get(noLongerReviewedFile)) {
				try {
					marker.delete();
				} catch (CoreException e) {
					RuntimeException ex = new RuntimeException("Could not delete marker " + marker, e);
					Collaborator.log(ex);
					throw ex;
				}
			}
		}
		monitor.worked(1);
		
		IteratorWithProgress<IClientFile> itr = IteratorWithProgress.getIterator(reviewFiles, 
				"updating markers", new SubProgressMonitor(monitor, 98), 4);
		for (IClientFile reviewFile : itr) {
			monitor.subTask("Updating markers for " + reviewFile.getLocalFile().getName());
			// Files that have no existing markers get an empty list, so every one of their defects
			// gets a new marker.
			updateDefectMarkers(reviewFile, 
					ObjectUtils.defaultIfNull(markersByFile.get(reviewFile.getLocalFile()), Collections.<IMarker> emptyList()),
					itr.getIterationProgressMonitor());
		}
		monitor.done();
	}

	/**
	 * Reconciles one review file. It deletes stale markers, then promotes the defect locators and
	 * updates one marker per defect.
	 */
	private static void updateDefectMarkers(IClientFile reviewFile, List<IMarker> existingMarkers,
			IProgressMonitor monitor) {

		// Delete markers that do not correspond to a defect in the review
		Map<? extends IClientFileDefect, IMarker> existingMarkersByDefect = SmartBearUtils.correlate(
				reviewFile.getDefects(), DEFECT_TO_ID, 
				existingMarkers, DEFECT_MARKER_TO_DEFECT_ID);
		// Stale markers are deleted before the workspace lookup, so they disappear even when the
		// file is missing or its project is closed.
		for (IMarker marker : Iterables.filter(existingMarkers, Predicates.not(Predicates.in(existingMarkersByDefect.values())))) {
			try {
				marker.delete();
			} catch (CoreException e) {
				RuntimeException ex = new RuntimeException("Could not delete marker " + marker, e);
				Collaborator.log(ex);
				throw ex;
			}
		}
		
		IFile file = ResourcesUtil.findFile(reviewFile.getLocalFile());
		// Without an existing workspace file in an open project there is nothing to attach new
		// markers to, so the remaining defects get none.
		if (file == null) {
			return;
		}
		
		if (!file.exists() || !file.getProject().isOpen()) {
			return;
		}
		
		monitor.subTask("Updating markers for " + file.getFullPath());
		// Promotion translates each defect's origin location into the matching position in the
		// file's current content.
		Map<? extends IClientFileDefect, ILocator> promotedLocators = 
				new LocatorMapper(file, reviewFile.getScmMaterials().getReviewId()).promoteToFile(reviewFile.getDefects(), monitor);
		
		for (IClientFileDefect defect : reviewFile.getDefects()) {
			// A null marker from the correlation means the defect has no marker yet, and
			// updateDefectMarker creates one.
			updateDefectMarker(file, defect, promotedLocators.get(defect), existingMarkersByDefect.get(defect));
		}
		
	}

	/**
	 * An existing marker's type cannot be changed in place. When a defect's state no longer
	 * matches the marker type, the old marker is deleted and a new one of the right type is
	 * created on the same resource. Attributes are rewritten in every case.
	 */
	private static void updateDefectMarker(IFile localFile, final IClientFileDefect defect, ILocator localLocator,
			IMarker marker) {
		if (marker == null) {
			try {
				marker = localFile.createMarker(defect.getState().accept(MARKER_TYPE_VISITOR));
			} catch (CoreException e) {
				RuntimeException ex = new RuntimeException("Could not create marker on file " + localFile, e);
				Collaborator.log(ex);
				throw ex;
			}
		} else {
			String type = defect.getState().accept(MARKER_TYPE_VISITOR);
			try {
				if (!StringUtils.equals(marker.getType(), type)) {
					IResource file = marker.getResource();
					marker.delete();
					marker = file.createMarker(type);
				}
			} catch (CoreException e) {
				RuntimeException ex = new RuntimeException("Could not recreate marker " + marker + " for defect " + defect, e);
				Collaborator.log(ex);
				throw ex;
			}
		}
		
		updateDefectMarker(marker, defect, localLocator);
	}

	private static void updateDefectMarker(IMarker marker, IClientFileDefect defect, ILocator localLocator) {
		// A marker that no longer exists gets no attribute writes.
		if (!marker.exists()) {
			return;
		}
		
		try {
			marker.setAttribute(ATTR_REVIEW_ID, defect.getFile().getScmMaterials().getReviewId());
			marker.setAttribute(ATTR_DEFECT_ID, defect.getDefectId());
			marker.setAttribute(IMarker.SEVERITY, defect.getState().accept(DEFECT_STATE_SEVERITY));
			marker.setAttribute(IMarker.MESSAGE, defect.getText());
			// Only line locators supply a line number, while the location text is stored for any
			// locator.
			if (localLocator instanceof LineLocator) {
				marker.setAttribute(IMarker.LINE_NUMBER, ((LineLocator) localLocator).getLineNumber());
			}
			marker.setAttribute(IMarker.LOCATION, localLocator.toString());
		} catch (CoreException e) {
			RuntimeException ex = new RuntimeException("Could not set attributes on marker " + marker, e);
			Collaborator.log(ex);
			throw ex;
		}
	}
	
	
	
}
