/*
 * Orders Friend objects by name alone, using case-sensitive String.compareTo.
 */
package com.zennorel.facebookstalker;

import java.util.Comparator;

class Comp implements Comparator<Friend> {
	@Override
	public int compare(Friend f1, Friend f2) {
		return f1.getName().compareTo(f2.getName());
	}
}
