/*
 * Test helpers that read rendered screens, either one text per list row or the first view of some
 * class in a tree.
 */
package com.fenlalor.zaplista;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what the app's screens show. */
public final class Telas {

	/** The text of one view of every row of the list, through the list's own adapter. */
	public static List<String> textos(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		List<String> r = new ArrayList<String>();
		// getCount includes the footer views, which come last, so subtracting them stops before
		// them. getView with no view to reuse builds each row anew, so rows off screen are read
		// too.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			r.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return r;
	}

	/** The first view of that class in the tree. */
	public static <T extends View> T achar(View v, Class<T> classe) {
		// Searches depth-first with the root checked first, and gives null if nothing matches.
		if (classe.isInstance(v)) {
			return classe.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = achar(((ViewGroup) v).getChildAt(i), classe);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
