/*
 * Click handler bound to one FAQ title that flips its answer TextView between GONE and VISIBLE;
 * any other visibility state, such as INVISIBLE, becomes GONE.
 */
package com.ws.up.ui.frags.faq;

import android.view.View;
import android.widget.TextView;

class ToggleClickListener implements View.OnClickListener {

    ToggleClickListener(FaqAdapter _adapter, TextView _textView) {
        adapter = _adapter;
        textView = _textView;
    }

    @Override
    public void onClick(View v) {
        textView.setVisibility(
                textView.getVisibility() == View.GONE
                        ? View.VISIBLE : View.GONE);
    }

    final FaqAdapter adapter;
    final TextView textView;
}
