package com.prilavia.util;

/**
 * An element of an intrusive doubly linked list.
 */
public abstract class UtlListElement {
	protected UtlListElement next;
	protected UtlListElement prev;
}
