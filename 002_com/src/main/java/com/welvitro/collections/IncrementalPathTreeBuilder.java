package com.welvitro.collections;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.util.Collections;
import java.util.List;

/**
 * A {@link PathTree} like class supporting efficiently building up a tree incrementally.
 */
public enum IncrementalPathTreeBuilder {
	/**
	 * An enum with no constants, used only as a holder for static methods.
	 */
	;

	public static final CharMatcher PATH_SEPARATOR_MATCHER = CharMatcher.anyOf("\\/");
	/**
	 * Both slash kinds separate segments, and empty segments are dropped, so "/a//b" and "a\b"
	 * both give a, b.
	 */
	private static final Splitter PATH_SPLITTER = Splitter.on(PATH_SEPARATOR_MATCHER).omitEmptyStrings();
	private static final Joiner PATH_JOINER = Joiner.on('/');

	public interface IPathTreeNode<N extends IPathTreeNode<N, E>, E> {
		E getValue();

		void setValue(E value);

		/**
		 * @return the name of this path node
		 */
		String getName();

		/**
		 * @return the children of this treenode
		 */
		List<N> getChildren();

		/**
		 * Inserts a node between this node and its current parent, i.e. creates a new parent for this node.
		 *
		 * @param nodeName     the name of the new node
		 * @param childName    the name to replace this nodes name
		 * @return the newly created node
		 */
		N splitChild(String nodeName, String childName);

		/**
		 * Insert a new child node at the specified index
		 * @param nodeName the name of the new child-node
		 * @param value the payload of the new child-node
		 * @param index the index under which to insert the new child-node
		 * @return the newly created node
		 */
		N insertChild(String nodeName, E value, int index);
	}

	/**
	 * The name must contain at least one non-separator segment, because the first segment is
	 * peeked unconditionally.
	 */
	public static <N extends IPathTreeNode<N, E>, E> N add(N node, String name, E value) {
		PeekingIterator<String> segments = Iterators.peekingIterator(PATH_SPLITTER.split(name).iterator());
		return add(node, segments, value);
	}

	/**
	 * A node's name may hold several segments. The new path is matched segment by segment against
	 * this node's name, then against its children.
	 */
	private static <N extends IPathTreeNode<N, E>, E> N add(N node, PeekingIterator<String> segments, E value) {
		PeekingIterator<String> thisSegments = Iterators.peekingIterator(PATH_SPLITTER.split(node.getName()).iterator());
		List<String> matchingSegments = Lists.newArrayList();

		while (thisSegments.hasNext()) {
			String thisSegment = thisSegments.peek();
			String segment = segments.peek();

			int segmentComparison = thisSegment.compareTo(segment);
			if (segmentComparison != 0) {
				// path -> $pre$[suf1]
				//\
				// -> $suf2$[value]
				// sort alphabetically ascending, || <=> |\
				int insertionPoint = segmentComparison > 0 ? 0 : 1;
				// On the first differing segment, the node is split at the shared prefix. The rest
				// of the new path is inserted at index 0 when it sorts before this node's
				// remaining segment, otherwise at 1, which keeps siblings in ascending order.
				node.splitChild(PATH_JOINER.join(matchingSegments), PATH_JOINER.join(Lists.newArrayList(thisSegments)));
				return addChild(node, PATH_JOINER.join(Lists.newArrayList(segments)), value, insertionPoint);
			} else {
				matchingSegments.add(segment);
				thisSegments.next();
				segments.next();
				// The path ends within this node's name. The node is split so that the exact path
				// becomes a node of its own. That node must not already hold a value.
				if (!segments.hasNext()) {
					if (matchingSegments.size() > 1) {
						node = node.splitChild(PATH_JOINER.join(matchingSegments.subList(0, matchingSegments.size() - 1)), segment);
					}
					if (thisSegments.hasNext()) {
						node.splitChild(segment, PATH_JOINER.join(Lists.newArrayList(thisSegments)));
					}

					assert node.getValue() == null;
					node.setValue(value);
					return node;
				}
			}
		}

		// Binary search needs the children sorted by their first segment. Every insertion point
		// below keeps that order.
		List<String> childFirstSegments = Lists.transform(node.getChildren(), new Function<N, String>() {
			@Override
			public String apply(N child) {
				return PATH_SPLITTER.split(child.getName()).iterator().next();
			}
		});

		// The segments are not exhausted here, because running out of segments returns inside the
		// loop.
		int index = Collections.binarySearch(childFirstSegments, segments.peek());
		if (index < 0) {
			// This decodes the insertion point from binarySearch, e.g. -3 becomes 2.
			int insertionPoint = -(index+1);
			return addChild(node, PATH_JOINER.join(Lists.newArrayList(segments)), value, insertionPoint);
		} else {
			return add(node.getChildren().get(index), segments, value);
		}
	}

	private static <N extends IPathTreeNode<N, E>, E> N addChild(N node, String name, E value, int insertionPoint) {
		// A multi-segment rest becomes two levels: a valueless node with all but the last segment,
		// and the valued node under it at index 0. Example: "x/y/z" gives "x/y" with child "z".
		int lastSeparator = PATH_SEPARATOR_MATCHER.lastIndexIn(name);
		if (lastSeparator >= 0) {
			node = node.insertChild(name.substring(0, lastSeparator), null, insertionPoint);
			name = name.substring(lastSeparator + 1);
			insertionPoint = 0;
		}

		return node.insertChild(name, value, insertionPoint);
	}
}
