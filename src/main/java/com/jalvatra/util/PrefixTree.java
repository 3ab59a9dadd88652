package com.jalvatra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps string prefixes to values. A search returns the value of the longest inserted prefix of
 * the key, or null when none matches.
 */
public class PrefixTree {

	private final Node mRoot = new Node();

	private static class Node {
		final Map<Character, Node> children = new HashMap<Character, Node>();
		String value;
	}

	/**
	 * Inserting a prefix again replaces its value.
	 */
	public void insert(String prefix, String value) {
		Node node = mRoot;
		for (int i = 0; i < prefix.length(); i++) {
			Character c = prefix.charAt(i);
			Node next = node.children.get(c);
			if (next == null) {
				next = new Node();
				node.children.put(c, next);
			}
			node = next;
		}
		node.value = value;
	}

	public String searchObject(String key) {
		if (key == null) {
			return null;
		}
		Node node = mRoot;
		String found = node.value;
		for (int i = 0; i < key.length(); i++) {
			node = node.children.get(key.charAt(i));
			if (node == null) {
				break;
			}
			if (node.value != null) {
				found = node.value;
			}
		}
		return found;
	}
}
