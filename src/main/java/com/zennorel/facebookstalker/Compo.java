package com.zennorel.facebookstalker;

import java.util.Comparator;

class Compo implements Comparator<RowItem> {
	  @Override
	  public int compare(RowItem f1, RowItem f2) {
	      // Sorts by name. This never returns 0, so equal names still come back as -1.
	      return f1.getName().compareTo(f2.getName()) > 0 ? 1 : -1;
	    }
	}
