/*
 * Checks ListReverser, which walks a list from its last element to its first. Its iterator removes
 * the current element from the underlying list, and a reverser can be iterated again after the
 * list changes.
 */
package org.calvovio.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ListReverserTest {

	@Test
	public void walksBackwardsAndRemovesCurrent() {
		List<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4));
		List<Integer> seen = new ArrayList<Integer>();
		// The iterator starts at the last element, and remove() deletes the element that next()
		// just returned from the backing list.
		for (Iterator<Integer> it = new ListReverser<Integer>(list).iterator(); it.hasNext();) {
			int i = it.next();
			seen.add(i);
			if (i % 2 == 0) {
				it.remove();
			}
		}
		assertEquals(Arrays.asList(4, 3, 2, 1), seen);
		// The even values 4 and 2 were removed while walking backwards, which leaves 1 and 3 in
		// their original order.
		assertEquals(Arrays.asList(1, 3), list);
	}

	@Test
	public void iteratesAgainAfterTheListChanges() {
		List<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 2));
		ListReverser<Integer> reverser = new ListReverser<Integer>(list);
		// The list grows after the reverser is built, yet each pass sees 3, 2, 1, so the reverser
		// reads the list when it is iterated, not when it is made.
		list.add(3);
		for (int pass = 0; pass < 2; pass++) {
			List<Integer> seen = new ArrayList<Integer>();
			for (int i : reverser)
				seen.add(i);
			assertEquals(Arrays.asList(3, 2, 1), seen);
		}
	}
}
