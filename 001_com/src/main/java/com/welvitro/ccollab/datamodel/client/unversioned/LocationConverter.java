/*
 * Maps a datamodel ILocator onto the matching SOAP Location subtype by passing an anonymous
 * visitor to the locator's accept method. Each visit method copies the review and version ids
 * given to convert into a new Location, then the locator's own fields. Coordinate, cell, line and
 * label locators each need both ids. An overall locator becomes a review-wide location when no
 * version id is given. Deleted and annotation locators have no SOAP form and are rejected with
 * IllegalArgumentException.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;

/**
 * Converts datamodel-specific ILocator into Soap-specific Location. 
 */
public enum LocationConverter {
/**
 * With no constants, the enum only holds the static convert method and cannot be instantiated.
 */
;
	/**
	 * A null locator fails with NullPointerException before any id is checked, since accept is
	 * called on it; the ids are checked only inside the visit method that runs.
	 */
	public static Location convert(final Integer reviewID, final Integer versionID, ILocator locator) {
		return locator.accept(new ILocator.ILocatorVisitor<Location>() {

			// Unboxes the id for the int setter, throwing IllegalArgumentException when it is
			// null; review is checked before version, so with both null the review message is
			// reported.
			private int requireReview(Integer reviewID) {
				if (reviewID == null) { throw new IllegalArgumentException("reviewID is required."); }
				return reviewID;
			}

			private int requireVersion(Integer versionID) {
				if (versionID == null) { throw new IllegalArgumentException("versionID is required."); }
				return versionID;
			}

			@Override
			public Location visit(CoordinateLocator locator) {
				CoordLocation loc = new CoordLocation();

				loc.setReviewID(requireReview(reviewID));
				loc.setVersionID(requireVersion(versionID));
				loc.setId(locator.getId());
				loc.setPage(locator.getPage());
				loc.setX(locator.getX());
				loc.setY(locator.getY());
				loc.setPinNumber(locator.getPinNumber());
				
				return loc;
			}

			@Override
			public Location visit(CellLocator locator) {
				CellLocation loc = new CellLocation();

				loc.setReviewID(requireReview(reviewID));
				loc.setVersionID(requireVersion(versionID));
				loc.setSheet(locator.getSheet());
				loc.setRow(locator.getRow());
				loc.setColumn(locator.getColumn());

				return loc;
			}

			@Override
			public Location visit(LineLocator locator) {
				LineLocation loc = new LineLocation();

				loc.setReviewID(requireReview(reviewID));
				loc.setVersionID(requireVersion(versionID));
				loc.setLineNumber(locator.getLineNumber());

				return loc;
			}

			@Override
			public Location visit(OverallLocator locator) {
				// Example: reviewID 5 with versionID null gives a ReviewLocation for review 5;
				// with versionID 8 it gives an OverallLocation for review 5, version 8.
				if (versionID == null) {
					ReviewLocation loc = new ReviewLocation();

					loc.setReviewID(requireReview(reviewID));

					return loc;
				} else {
					OverallLocation loc = new OverallLocation();

					loc.setReviewID(requireReview(reviewID));
					loc.setVersionID(versionID);

					return loc;
				}
			}

			
			@Override
			public Location visit(LabelLocator locator) {
				LabelLocation loc = new LabelLocation();

				loc.setReviewID(requireReview(reviewID));
				loc.setVersionID(requireVersion(versionID));
				loc.setLabel(locator.getLabel());

				return loc;
			}

			@Override
			public Location visit(DeletedLocator locator) {
				throw new IllegalArgumentException("DeletedLocator can not be converted to a SOAP Location");
			}
			
			@Override
			public Location visit(AnnotationLocator locator) {
				throw new IllegalArgumentException("AnnotationLocator can not be converted to a SOAP Location");
			}
		});
	}
}
