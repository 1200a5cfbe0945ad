/*
 * Ranks how close an item is to its deadline, with priority 0 for NOT_DUE, 1 for LOOMING and 2 for
 * OVERDUE. Callers branch on the status through a visitor with one method per constant.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

public enum DeadlineStatus {
	@ConvertDefault
	NOT_DUE(0) {
		@Override
		public <T> T accept( IDeadlineStatusVisitor<T> visitor ) {
			return visitor.visitNotDue();
		}
	},
	LOOMING(1) {
		@Override
		public <T> T accept( IDeadlineStatusVisitor<T> visitor ) {
			return visitor.visitLooming();
		}
	},
	OVERDUE(2) {
		@Override
		public <T> T accept( IDeadlineStatusVisitor<T> visitor ) {
			return visitor.visitOverdue();
		}
	};
	
	private final int priority;
	
	private DeadlineStatus( int priority ) {
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public abstract <T> T accept( IDeadlineStatusVisitor<T> visitor );
	
	public interface IDeadlineStatusVisitor<T> {
		T visitNotDue();
		T visitLooming();
		T visitOverdue();
	}
}
