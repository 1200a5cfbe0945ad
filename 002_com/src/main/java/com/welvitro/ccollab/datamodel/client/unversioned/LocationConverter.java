/*
 * Turns a client ILocator into the service's Location type by visiting it with an anonymous
 * visitor that takes the review and version IDs from the arguments and the position fields from
 * the locator. Coordinate, cell, line and label locators need both IDs, an overall locator needs
 * only the review ID, and deleted and annotation locators are always rejected. The enum has no
 * constants, so it serves only as a holder for the static convert method.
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

public enum LocationConverter {
  /**
   * This lone semicolon ends an empty constant list, so the enum can have no instances and holds
   * only static members.
   */
  ;


  /**
   * Both IDs are boxed so that null can mean absent; whether null is allowed depends on the
   * locator type, and each rejection is an IllegalArgumentException raised from inside accept.
   */
  public static Location convert(Integer reviewID,
                                 Integer versionID,
                                 ILocator locator
  ) {
    // A null locator fails here with a NullPointerException before any visit method runs.
    return locator.accept(new ILocator.ILocatorVisitor<Location>() {
      // Checking for null before unboxing turns a missing ID into a clear IllegalArgumentException
      // instead of a NullPointerException from unboxing.
      private int requireReview(Integer reviewID) {
        if (reviewID == null) {
          throw new IllegalArgumentException("reviewID is required.");
        }

        return reviewID;
      }

      private int requireVersion(Integer versionID) {
        if (versionID == null) {
          throw new IllegalArgumentException("versionID is required.");
        }

        return versionID;

      }

      @Override
      public Location visit(CoordinateLocator locator) {
        CoordLocation loc = new CoordLocation();
        // The review check runs before the version check, so if both IDs are null the error names
        // reviewID.
        loc.setReviewID(requireReview(reviewID));
        loc.setVersionID(requireVersion(versionID));
        loc.setPage(locator.getPage());
        loc.setX(locator.getX());
        loc.setY(locator.getY());
        // The pin number is copied together with the page and the x and y coordinates.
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
        // Example: convert(5, null, overall) yields a ReviewLocation for review 5, while
        // convert(5, 9, overall) yields an OverallLocation for review 5 and version 9.
        if (versionID == null) {
          ReviewLocation loc = new ReviewLocation();
          loc.setReviewID(requireReview(reviewID));
          return loc;
        } else {
          OverallLocation loc = new OverallLocation();
          loc.setReviewID(requireReview(reviewID));
          // versionID was just found non-null, so it is set without requireVersion.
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
        // Conversion here always throws, so callers must remove deleted locators before
        // converting.
        throw new IllegalArgumentException("DeletedLocator can not be converted to a SOAP Location");
      }

      @Override
      public Location visit(AnnotationLocator locator) {
        throw new IllegalArgumentException("AnnotationLocator can not be converted to a SOAP Location");
      }
    });
  }
}
