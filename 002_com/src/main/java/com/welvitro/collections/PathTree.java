package com.welvitro.collections;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.welvitro.convert.ConvertDefault;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data structure consisting of a tree-based set of paths (of e.g. Nodes) separated by "/" or "\"
 *
 */
public final class PathTree<E> {
	/**
	 * Every part of this pattern is optional. Group 2 is the scheme, 4 the authority, 5 the path,
	 * 7 the query and 9 the fragment.
	 */
	private static final String URI_PATTERN = "^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?";

	private static final String DEFAULT_PATH_SEPARATORS = "\\/";

	private final E value;
		/**
		 * This stays null until the first child is added. isLeaf treats null and empty alike.
		 */
		private Map<String, PathTree<E>> children;

	/**
	 * Constructs PathTree
	 *
	 * @param value
	 */
	public PathTree(E value) {
		this.value = value;
	}

	/**
	 * Returns a Map consisting of all direct children from this Path Tree
	 *
	 * @return the Map of Nodes
	 */
	public Map<String, PathTree<E>> getChildren(ChildrenStyle childrenStyle, char separator) {
		return Collections.unmodifiableMap(childrenStyle.getChildren(this, separator));
	}

	/**
	 * @return true if entry is a leaf (i.e. has no children)
	 */
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	/**
	 * @return the inverse of {@link #isLeaf()}, for readability.
	 */
	public boolean isBranch() {
		return ! isLeaf();
	}

	/**
	 * @return true if entry is empty (value is null)
	 */
	public boolean isEmpty() {
		return value == null;
	}

	/**
	 * @return the value Node
	 */
	public E getValue() {
		return value;
	}

	/**
	 * Creates new PathTree entry
	 *
	 * @param relativePath path relative to current entry
	 * @param pathValue path value
	 * @return new PathTree entry
	 */
	public PathTree<E> addPath(String relativePath, E pathValue) {
		return addPath(relativePath, pathValue, DEFAULT_PATH_SEPARATORS);
	}

	/**
	 * Creates new PathTree entry
	 *
	 * @param relativePath path relative to current entry
	 * @param pathValue path value
	 * @param pathSeparators separator chars
	 * @return new PathTree entry
	 */
	public PathTree<E> addPath(String relativePath, E pathValue, String pathSeparators) {
		int index;
		int start = 0;
		int strLen = relativePath.length();

		// skip starting separators
		while (start != strLen && pathSeparators.indexOf(relativePath.charAt(start)) != -1) {
			start++;
		}

		// Leading separators are stripped, so "/a/b" and "a/b" reach the same entry.
		relativePath = relativePath.substring(start);

		// An empty path, or one made only of separators, is rejected with
		// IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath));
		index = -1;
		boolean found = false;
		char[] pathSeparatorChars = pathSeparators.toCharArray();

		for (int i = 0; i < relativePath.length(); i++) {
			char ch = relativePath.charAt(i);
			for (int j = 0; j < pathSeparatorChars.length; j++) {
				if (pathSeparatorChars[j] == ch) {
					index = i;
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}

		String name;
		if (index == -1) /* when no separator found */ {
			name = relativePath;
		} else {
			name = relativePath.substring(0, index);
		}

		// The rest keeps its leading separator, which the recursive addPath strips. Example:
		// "a/b/c" gives name "a" and rest "/b/c".
		String remainingPath = relativePath.substring(name.length());

		return addPathItem(name, remainingPath, pathValue, pathSeparators);
	}

	/**
	 * Creates new PathTree entry for a URI
	 *
	 * @param uri uri relative to current entry
	 * @param pathValue path value
	 * @return new PathTree entry
	 */
	public PathTree<E> addUri(String uri, E pathValue) {
		Preconditions.checkArgument(uri != null);

		MatchResult uriResult = RegExp.compile(URI_PATTERN).exec(uri);

		if (uriResult == null) /* can't parse uri - do our best */ {
			return addPathItem(uri, null, pathValue, DEFAULT_PATH_SEPARATORS);
		}

		String scheme = uriResult.getGroup(2);
		String authority = uriResult.getGroup(4);
		String path = uriResult.getGroup(5);
		String query = uriResult.getGroup(7);
		String fragment = uriResult.getGroup(9);
		StringBuilder base = new StringBuilder();

		if (!Strings.isNullOrEmpty(scheme)) {
			base.append(scheme).append(':');
		}

		if (!Strings.isNullOrEmpty(authority)) {
			base.append("//").append(authority);
		}

		StringBuilder remainingPath = new StringBuilder(path);

		if (!Strings.isNullOrEmpty(query)) {
			remainingPath.append('?').append(query);
		}

		if (!Strings.isNullOrEmpty(fragment)) {
			remainingPath.append('#').append(fragment);
		}

		if (remainingPath.length() > 0 && '/' == remainingPath.charAt(remainingPath.length() - 1)) {
			remainingPath.setLength(remainingPath.length() - 1);
		}

		return addPathItem(base.toString(), remainingPath.toString(), pathValue, DEFAULT_PATH_SEPARATORS);
	}

	private PathTree<E> addPathItem(String name, String remainingPath, E pathValue, String pathSeparators) {
		if (children == null || !children.containsKey(name)) {
			if (children == null) {
				children = new HashMap<String, PathTree<E>>();
			}

			if (Strings.isNullOrEmpty(remainingPath)) {
				PathTree<E> node = new PathTree<E>(pathValue);
				children.put(name, node);

				return node;
			} else {
				// Intermediate nodes are created without a value.
				PathTree<E> node = new PathTree<E>(null);
				children.put(name, node);

				return node.addPath(remainingPath, pathValue, pathSeparators);
			}
		} else {
			// The value is final, so setting a value on an existing path replaces the node. The
			// new node receives a copy of the old children map, so adding "a" after "a/b" keeps
			// "b". The old node's value is dropped.
			if (Strings.isNullOrEmpty(remainingPath)) {
				PathTree<E> newNode = new PathTree<E>(pathValue);
				PathTree<E> existingNode = children.get(name);

				if (existingNode.isBranch()) {
					newNode.children = new HashMap<String, PathTree<E>>(existingNode.children);
				}

				children.put(name, newNode);
				return newNode;
			} else {
				return children.get(name).addPath(remainingPath, pathValue, pathSeparators);
			}
		}
	}

	/**
	 * Return the descendants of this subtree as a list, where each
	 * entry is the entry pair of "[relative path]"->"node", and the
	 * list is sorted according to order, using depth-first-order
	 * aka pre-order traversal. For example, if this tree consists of
	 * the relative paths "/a/x", "/a/y", "/b/z", this method would
	 * return the list { "/a"->PathTree, "/a/x"->PathTree,
	 * "/a/y"->PathTree, "/b"->PathTree, "/b/z"->PathTree }, depending
	 * on the order of the child tree-Nodes on each tree level.
	 *
	 * @param childrenStyle the style of children
	 * @param separator the separator char to use when compressing
	 * @return the descendants of this subtree as a list
	 */
	public List<Descendant<E>> getDescendants(ChildrenStyle childrenStyle, char separator, Comparator<Map.Entry<String, PathTree<E>>> comparator) {
		PathTree<E> currentNode = this;
		int currentGeneration = 0;
		final List<Descendant<E>> descendants = new ArrayList<Descendant<E>>();
		if (childrenStyle == ChildrenStyle.FLAT) {
			// Have to treat root differently. The FLAT style only cares about reducing
			// the number of nodes on a level. COMPRESSED_TREE always uses at least one
			// level, even if there is only one item at that level. FLAT thus uses
			// COMPRESSED_TREE to get the root level, and then "flattens" below that.
			final Map<String, PathTree<E>> compressedChildren = getChildren(ChildrenStyle.COMPRESSED_TREE, separator);
			// With several compressed children, the root level is flattened directly at generation
			// 0.
			if (compressedChildren.size() == 1) {
				Map.Entry<String, PathTree<E>> singleChild = compressedChildren.entrySet().iterator().next();
				descendants.add(new Descendant<E>(0, singleChild));
				currentNode = singleChild.getValue();
				currentGeneration = 1;				
			}
		}
		currentNode.addDescendants(descendants, childrenStyle, separator, comparator, currentGeneration);
		return descendants;
	}

	private void addDescendants(List<Descendant<E>> descendants, ChildrenStyle childrenStyle, char separator, Comparator<Map.Entry<String, PathTree<E>>> comparator, int currentGeneration) {
		if (isLeaf()) {
			return;
		}
		// The children are copied into a list, because getChildren returns an unmodifiable map and
		// the entries must be sorted.
		List<Map.Entry<String, PathTree<E>>> sortedChildren = new ArrayList<Map.Entry<String, PathTree<E>>>(getChildren(childrenStyle, separator).entrySet());
		Collections.sort(sortedChildren, comparator);
		for (Map.Entry<String, PathTree<E>> child : sortedChildren) {
			descendants.add(new Descendant<E>(currentGeneration, child));
			child.getValue().addDescendants(descendants, childrenStyle, separator, comparator, currentGeneration + 1);
		}
	}

	/**
	 * An item in a tree: the name of the child-node together with the node itself, and the number of parents from the root
	 *
	 * @param <E> the type of the node itself
	 */
	public static class Descendant<E> {
		/** how many levels from the root the node itself is located, 0 for a direct child of the root */
		public final int generation;
		/** the child node entry */
		public final Map.Entry<String, PathTree<E>> node;

		Descendant(int generation, Map.Entry<String, PathTree<E>> node) {
			this.generation = generation;
			this.node = node;
		}
	}

	/**
	 * This returns the highest generation, not the number of levels: it is 2 for generations 0 to
	 * 2, and 0 for an empty input.
	 */
	public static<T> int getMaxDepth(Iterable<Descendant<T>> nodes) {
		int numLevels = 0;
		for (Descendant<T> node : nodes) {
			if (node.generation > numLevels) {
				numLevels = node.generation;
			}
		}
		return numLevels;
	}

	public static <X> Comparator<Map.Entry<String, PathTree<X>>> getDefaultComparator() {
		return new Comparator<Map.Entry<String, PathTree<X>>>() {
			private final Collator c = Collator.getInstance();
			@Override
			public int compare(Map.Entry<String, PathTree<X>> o1, Map.Entry<String, PathTree<X>> o2) {
				// Leaves sort before branches, and within each group names are compared with the
				// default locale's Collator.
				if ( o1.getValue().isBranch() == o2.getValue().isBranch() ) {
					return c.compare(o1.getKey(),o2.getKey());
				} else {
					return o1.getValue().isBranch() ? 1 : -1;
				}
			}
		};
	}

	public static <X> Comparator<Map.Entry<String, PathTree<X>>> getPathAlphabeticallyAscendingComparator() {
		return new Comparator<Map.Entry<String, PathTree<X>>>() {
			private final Collator c = Collator.getInstance();
			// Null entries sort first. Only the sign of MIN_VALUE or MAX_VALUE matters.
			@Override
			public int compare(Map.Entry<String, PathTree<X>> o1, Map.Entry<String, PathTree<X>> o2) {
				return o1 == null
				       ? (o2 == null ? 0 : Integer.MIN_VALUE)
				       : (o2 == null ? Integer.MAX_VALUE : c.compare(o1.getKey(),o2.getKey()));
			}
		};
	}

	public static enum ChildrenStyle {
		@ConvertDefault
		COMPRESSED_TREE("Compressed Tree") {
			/**
			 * @return a map of PathTree nodes, in the form relative path to PathTree object
			 */
			@Override
			protected <E> Map<String, PathTree<E>> getChildren(PathTree<E> node, char separator) {
				if (node.isLeaf()) {
					return Collections.emptyMap();
				}

				Map<String, PathTree<E>> children = new HashMap<String, PathTree<E>>();
				for (Map.Entry<String, PathTree<E>> childEntry : node.children.entrySet()) {
					// A valueless node whose only child is itself a branch is merged into it. For
					// example, empty "a" with single branch child "b" shows as "a/b". Merging
					// stops when that only child is a leaf, so leaves keep their own entry.
					StringBuilder compressedChildName = new StringBuilder(childEntry.getKey());
					PathTree<E> child = childEntry.getValue();
					while (child.isEmpty() && child.children != null && child.children.size() == 1 && child.children.values().iterator().next().isBranch()) {
						childEntry = child.children.entrySet().iterator().next();
						compressedChildName.append(separator).append(childEntry.getKey());
						child = childEntry.getValue();
					}

					children.put(compressedChildName.toString(), child);
				}
				return children;
			}
		},
		TREE("Tree") {
			@Override
			protected <E> Map<String, PathTree<E>> getChildren(PathTree<E> node, char separator) {
				if (node.children == null) {
					return Collections.emptyMap();
				}
				// This returns the live map. The public getChildren wraps it as unmodifiable.
				return node.children;
			}

		},
		FLAT("Flat") {
			@Override
			protected <E> Map<String, PathTree<E>> getChildren(PathTree<E> node, char separator) {
				if (node.isLeaf()) {
					return Collections.emptyMap();
				}

				Map<String, PathTree<E>> children = new HashMap<String, PathTree<E>>();
				for (Map.Entry<String, PathTree<E>> entry : node.children.entrySet()) {
					String name = entry.getKey();
					PathTree<E> child = entry.getValue();

					// Only leaves appear, keyed by their full relative path. Branch nodes and
					// their values are skipped. Example: a/b and a/c give "a/b" and "a/c".
					if (child.isLeaf()) {
						children.put(name, child);
					} else {
						for (Map.Entry<String, PathTree<E>> subEntry : getChildren(child, separator).entrySet()) {
							children.put(name + separator + subEntry.getKey(), subEntry.getValue());
						}
					}
				}

				return children;
			}
		};

		public final String displayName;

		private ChildrenStyle(String displayName) {
			this.displayName = displayName;
		}

		protected abstract <E> Map<String, PathTree<E>> getChildren(PathTree<E> node, char separator);
	}
}
