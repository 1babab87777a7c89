/*
 * Keeps the edited breath's name in step with the name field through all three watcher hooks.
 */
package com.ws.up.ui.frags.scene;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The text is copied into the breath name on every change, an emptied field included.
 */
class InputTextWatcher implements TextWatcher {

  InputTextWatcher(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Before the change, the name is copied only while the field is empty, and it reads the view
    // rather than s.
    if (fragment.nameView.getText().length() == 0) {
      fragment.breath.name = fragment.nameView.getText().toString();
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // During the change only a non-empty field is copied; afterTextChanged then copies s
    // unconditionally.
    if (fragment.nameView.getText().length() != 0) {
      fragment.breath.name = fragment.nameView.getText().toString();
    }
  }

  @Override
  public void afterTextChanged(Editable s) { fragment.breath.name = s.toString(); }
}
