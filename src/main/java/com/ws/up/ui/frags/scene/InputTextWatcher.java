package com.ws.up.ui.frags.scene;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Non-empty text is copied into the breath name during onTextChanged. An empty field is copied
 * only at the start of the next edit.
 */
class InputTextWatcher implements TextWatcher {

  InputTextWatcher(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    if (fragment.nameInput.getText().length() == 0) {
      fragment.breath.name = fragment.nameInput.getText().toString();
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (fragment.nameInput.getText().length() != 0) {
      fragment.breath.name = fragment.nameInput.getText().toString();
    }
  }

  @Override
  public void afterTextChanged(Editable s) {}
}
