package org.calvovio.collections;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListReverser<T> implements Iterable<T> {

	private List<T> wrappedList;

	/**
	 * Each iterator starts past the last element, so each previous() call walks back toward the
	 * head.
	 */
	public ListReverser(final List<T> wrappedList) {
		// Save a reference to the wrapped list
		this.wrappedList = wrappedList;
	}

	@Override
	public Iterator<T> iterator() {
		final ListIterator<T> listIterator = wrappedList.listIterator(wrappedList.size());

		return new Iterator<T>() {

			// Every iterator returned has its own list iterator, made when the iterator is.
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
