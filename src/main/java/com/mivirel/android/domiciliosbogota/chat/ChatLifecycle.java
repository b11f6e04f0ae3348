/*
 * Screen lifecycle hooks combined with text watching, for a chat presenter.
 */
package com.mivirel.android.domiciliosbogota.chat;

import android.text.TextWatcher;

public interface ChatLifecycle extends TextWatcher {

    void attach();

    void pause();

    void detach();
}
