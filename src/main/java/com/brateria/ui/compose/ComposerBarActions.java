/*
 * Declares the send operations a composer bar can request, each taking the input widgets or image
 * source it reads from; the implementing class decides how each is sent.
 */
package com.brateria.ui.compose;

import android.widget.EditText;

import com.brateria.model.User;
import com.brateria.ui.img.LocalImageSource;

public interface ComposerBarActions {

    void doSendMessage(EditText input);

    void doSendPoll(EditText input);

    void doSendGif(EditText input);

    void doSendTypingEvent();

    void doSendEndTypingEvent();

    void doSendImage(LocalImageSource source);

    void doSendOmw();

    void doSendPayment(User recipient, EditText dollarsInput, EditText notesInput);
}
