/*
 * Visitor that maps each client ActivityType to the ActivityTypeSpec constant of the same meaning.
 * Collab7001DMConverter runs it over every ActivityType once to fill its two-way lookup map.
 */
package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;

class ActivityTypeConverter implements ActivityType.IActivityTypeVisitor<ActivityTypeSpec> {
	@Override
	public ActivityTypeSpec visitAny() {
		return ActivityTypeSpec.ANY;
	}

	@Override
	public ActivityTypeSpec visitAuthor() {
		return ActivityTypeSpec.AUTHOR;
	}

	@Override
	public ActivityTypeSpec visitFile() {
		return ActivityTypeSpec.FILE;
	}

	@Override
	public ActivityTypeSpec visitPoke() {
		return ActivityTypeSpec.POKE;
	}
}
