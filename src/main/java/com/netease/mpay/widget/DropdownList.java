/*
 * Fills a ListView from a list of items. Binding installs an adapter that inflates each row from
 * one layout and hands the row and its item to a Binder to fill in.
 */
package com.netease.mpay.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class DropdownList {
    public interface Binder {
        void bind(View view, Object item);
    }

    /** Shows the items in the list, a row of rowLayout each, filled in by the binder. */
    public static class Binding {
        public Binding(final Context context, ListView list, List items, final int rowLayout, final Binder binder) {
            list.setAdapter(new ArrayAdapter<Object>(context, rowLayout, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row still shows its previous item, so the binder must set every
                    // part of the row each time it is called.
                    View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
                    binder.bind(view, getItem(position));
                    return view;
                }
            });
        }
    }
}
