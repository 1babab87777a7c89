/*
 * Supplies FAQ rows to a ListView from two parallel string-array resources, one of titles and one
 * of answers. Each row's title gets a ToggleClickListener that shows or hides that row's answer
 * text. The row count is capped at the shorter array, so both lookups in getView stay in range.
 */
package com.ws.up.ui.frags.faq;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;

/**
 * FAQ adapter.
 */
class FaqAdapter extends BaseAdapter {

    FaqAdapter(FaqFragment _fragment) {
        fragment = _fragment;

        String[] titles = new String[0], texts = new String[0];
        // If either resource lookup throws, the error is reported and the list has zero rows
        // instead of failing, even when the titles array was already loaded, because the texts
        // array is still empty.
        try {
            titles = CoreData.application.getResources().getStringArray(
                    R.array.faq_title_list);
            texts = CoreData.application.getResources().getStringArray(
                    R.array.faq_text_list);
        } catch (Throwable err) {
            CoreData.pushErrorReport(err);
        }

        this.titles = titles;
        this.texts = texts;

        count = this.titles.length;
        // The count is the shorter of the two lengths, so 5 titles and 4 texts give 4 rows.
        if (count > this.texts.length) count = this.texts.length;

        Log.i(FaqFragment.TAG, "FAQ list size = " + count);

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(fragment.getActivity(),
                    R.layout.faq_list_item, null);
            convertView.setOnClickListener(null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        title.setText(titles[position]);
        // Each line of the answer is indented by two spaces, so "a\nb" becomes "  a\n  b".
        text.setText("  " + texts[position].replaceAll("\n", "\n  "));
        title.setOnClickListener(new ToggleClickListener(this, text));

        return convertView;
    }

    final FaqFragment fragment;
    String[] titles = new String[0];
    String[] texts = new String[0];
    int count  = 0;
}
