package com.welvitro.collections;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import java.util.Collections;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Represents a Tree structure which is matained as
 * a depth-first ordered flat list of nodes plus a map.
 *
 * @param <T> type of nodes.
 */
public class FlatTree<T> implements IsSerializable {
	/**
	 * Nodes are kept in depth-first order: every node comes after its parent, and its subtree
	 * follows it directly.
	 */
	private ArrayList<T> nodes;
	/**
	 * Level per node, with 0 as the root level. A node missing from this map counts as level 0.
	 */
	private HashMap<T, Integer> levels;

	public FlatTree(ArrayList<T> nodes, HashMap<T, Integer> levels) {
		this.nodes = nodes;
		this.levels = levels;
	}

	protected FlatTree() {
	}

	public ArrayList<T> getNodes() {
		return nodes;
	}

	public int getLevel(T node) {
		final Integer level = levels.get(node);
		return level == null ? 0 : level;
	}

	/**
	 * Returns (in order from parent to grandparent) all ancestors of the node.
	 *
	 * @param descendant to find ancestors for
	 * @return the Iterator over the ancestors of the node, empty iterator if node is top-level.
	 */
	public Iterator<T> getAncestors(final T descendant) {
		final int descendantLevel = getLevel(descendant);
		if (descendantLevel == 0) {
			return Collections.emptyIterator();
		}
		return new AbstractIterator<T>() {
			// (level < lastLevel)
			private int lastLevel = descendantLevel;
			// The iterator starts just before the descendant, so previous() walks only the nodes
			// that precede it.
			private ListIterator<T> itr = nodes.listIterator(nodes.indexOf(descendant));

			@Override
			protected T computeNext() {
				if (lastLevel == 0) {
					// (level 0 is the root-level)
					return endOfData();
				}
				while (itr.hasPrevious()) {
					final T node = itr.previous();
					final int level = getLevel(node);
					// In depth-first order, the nearest earlier node with a lower level is the
					// parent. Lowering lastLevel then finds the grandparent. Example with levels
					// a0 b1 c2 d1 e2: for e this yields d, then a.
					if (level < lastLevel) {
						lastLevel = level;
						return node;
					}
				}
				return endOfData();
			}
		};
	}

	/**
	 * Returns an iterator over descendants, all descendants, recursively.
	 *
	 * @param ancestor node to find all descendants for
	 * @return the iterator
	 */
	public Iterator<T> getDescendants(final T ancestor) {
		return new AbstractIterator<T>() {
			private final int ancestorLevel = getLevel(ancestor);
			// The iterator starts at the ancestor itself, and the initializer below skips it so
			// that only the nodes after it are returned.
			private Iterator<T> itr = nodes.listIterator(nodes.indexOf(ancestor));
			{ itr.next(); }
			@Override
			protected T computeNext() {
				if (!itr.hasNext()) {
					return endOfData();
				}
				final T node = itr.next();
				final int level = getLevel(node);
				// The first later node at the ancestor's level or above ends the subtree.
				if (level <= ancestorLevel) {
					return endOfData();
				}
				return node;
			}
		};
	}

	@Override
	public String toString() {
		return Joiner.on('\n').join(Iterables.transform(nodes, new Function<T, String>() {
			@Override
			public String apply(T node) {
				// Each level is indented by four spaces.
				return Strings.repeat("    ", getLevel(node)) + FlatTree.this.toString(node);
			}
		}));
	}

	/** Override me! */
	protected String toString(T node) {
		return node.toString();
	}
}
