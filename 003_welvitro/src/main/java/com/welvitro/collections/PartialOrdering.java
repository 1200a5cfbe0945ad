package com.welvitro.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders nodes so that each comes after the nodes it depends on.
 */
public final class PartialOrdering {
	/**
	 * A node that names the nodes it depends on.
	 */
	public interface IPartiallyOrdered<T> {
		Collection<T> getDependants();
	}

	private PartialOrdering() {
	}

	/**
	 * The nodes, each after those of its dependants that are among them; otherwise in the order
	 * given. A cycle is an IllegalArgumentException.
	 */
	public static <T extends IPartiallyOrdered<T>> List<T> getNodeOrdering(Collection<T> nodes) {
		List<T> result = new ArrayList<T>(nodes.size());
		Set<T> done = new HashSet<T>();
		Set<T> visiting = new HashSet<T>();
		for (T node : nodes) {
			visit(node, nodes, done, visiting, result);
		}
		return result;
	}

	private static <T extends IPartiallyOrdered<T>> void visit(T node, Collection<T> nodes, Set<T> done, Set<T> visiting,
			List<T> result) {
		if (done.contains(node)) {
			return;
		}
		if (!visiting.add(node)) {
			throw new IllegalArgumentException("Dependency cycle at " + node);
		}
		for (T dependant : node.getDependants()) {
			if (nodes.contains(dependant)) {
				visit(dependant, nodes, done, visiting, result);
			}
		}
		visiting.remove(node);
		done.add(node);
		result.add(node);
	}
}
