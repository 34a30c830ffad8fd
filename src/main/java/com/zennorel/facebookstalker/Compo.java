/*
 * Orders RowItem objects by the natural String order of their names, which is case-sensitive, so
 * "Zoe" sorts before "adam".
 */
package com.zennorel.facebookstalker;

import java.util.Comparator;

class Compo implements Comparator<RowItem> {
	  @Override
	  public int compare(RowItem f1, RowItem f2) {
	      // Sorts by name.
	      return f1.getName().compareTo(f2.getName());
	    }
	}
