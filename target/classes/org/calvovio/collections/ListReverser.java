package org.calvovio.collections;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListReverser<T> implements Iterable<T> {

	private ListIterator<T> listIterator;

	/**
	 * Starts the iterator past the last element, so each previous() call walks back toward the
	 * head.
	 */
	public ListReverser(final List<T> wrappedList) {
		// Save a reference to a list iterator over the wrapped list
		this.listIterator = wrappedList.listIterator(wrappedList.size());
	}

	@Override
	public Iterator<T> iterator() {

		return new Iterator<T>() {

			// Every iterator returned shares this one list iterator and its position.
			@Override
			public boolean hasNext() {
				return listIterator.hasPrevious();
			}

			@Override
			public T next() {
				return listIterator.previous();
			}

			@Override
			public void remove() {
				listIterator.remove();
			}
		};
	}
}
