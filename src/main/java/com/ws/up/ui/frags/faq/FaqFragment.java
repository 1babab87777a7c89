/*
 * Hosts the FAQ list. The adapter is built when the fragment object is constructed, reading its
 * strings through CoreData.application rather than the activity. It is attached to the ListView
 * each time the view is inflated, so a recreated view reuses the same rows.
 */
package com.ws.up.ui.frags.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ws.up.R;
import com.ws.up.ui.frags.BaseFragment;

public class FaqFragment extends BaseFragment {

    static final String TAG = FaqFragment.class.getSimpleName();

    private ListView faqList;
    BaseAdapter faqAdapter = new FaqAdapter(this);

    public FaqFragment() {}

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_faq, container, false);
        faqList = (ListView) v.findViewById(R.id.faq_list);
        faqList.setAdapter(faqAdapter);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
