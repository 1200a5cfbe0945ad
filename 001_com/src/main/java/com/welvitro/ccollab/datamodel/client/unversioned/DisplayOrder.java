/*
 * Records on which side of a two-pane view the "after" value sits. Each constant defines getAfter
 * as its only primitive. getBefore, getLeft and getRight are all derived from getAfter, and
 * reverse swaps the constants through the visitor.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum DisplayOrder {

    AFTER_ON_LEFT {
        @Override
        public <T> T accept(IDisplayOrderVisitor<T> iDisplayOrderVisitor) {
            return iDisplayOrderVisitor.visitAfterOnLeft();
        }

        @Override
        @SuppressWarnings("unused")
        public <T> T getAfter(T left, T right) {
            return left;
        }

    },
    AFTER_ON_RIGHT {
        @Override
        public <T> T accept(IDisplayOrderVisitor<T> iDisplayOrderVisitor) {
            return iDisplayOrderVisitor.visitAfterOnRight();
        }

        @Override
        public <T> T getAfter(T left, T right) {
            return right;
        }
    };

    public interface IDisplayOrderVisitor<T> {
        public T visitAfterOnLeft();

        public T visitAfterOnRight();
    }

    public abstract <T> T accept(IDisplayOrderVisitor<T> iDisplayOrderVisitor);

    public abstract <T> T getAfter(T left, T right);

    public <T> T getBefore(T left, T right) {
        // Compares by reference against left. With AFTER_ON_RIGHT, getBefore("a", "b") gets "b"
        // from getAfter; since that is not left, it returns "a".
        return getAfter(left, right) == left ? right : left;
    }

    public <T> T getLeft(T before, T after) {
        // Swaps the arguments so that getAfter picks the left one. With AFTER_ON_LEFT, getLeft(b,
        // a) calls getAfter(a, b), which returns a, the after value.
        return getAfter(after, before);
    }

    public <T> T getRight(T before, T after) {
        return getAfter(before, after);
    }

    public DisplayOrder reverse() {
        return accept(new DisplayOrder.IDisplayOrderVisitor<DisplayOrder>() {
            @Override
            public DisplayOrder visitAfterOnLeft() {
                return AFTER_ON_RIGHT;
            }

            @Override
            public DisplayOrder visitAfterOnRight() {
                return AFTER_ON_LEFT;
            }
        });
    }
}
