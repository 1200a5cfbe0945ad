/*
 * Names the two diff layouts, side-by-side and over-under. accept calls the visitor method that
 * matches the constant and returns its result, so callers can branch on the layout without a
 * switch.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum DiffOrientation {

    SIDE_BY_SIDE {
        @Override
        public <T> T accept(IDiffOrientationVisitor<T> iDiffOrientationVisitor) {
            return iDiffOrientationVisitor.visitSideBySide();
        }
    },
    OVER_UNDER {
        @Override
        public <T> T accept(IDiffOrientationVisitor<T> iDiffOrientationVisitor) {
            return iDiffOrientationVisitor.visitOverUnder();
        }
    };

    public abstract <T> T accept(IDiffOrientationVisitor<T> iDiffOrientationVisitor);

    public interface IDiffOrientationVisitor<T> {
        T visitSideBySide();

        T visitOverUnder();
    }
}
