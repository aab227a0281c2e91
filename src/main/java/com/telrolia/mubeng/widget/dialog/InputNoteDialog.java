/*
 * Lets the user edit a note held by a CourierFragment. The field is filled from getNote when the
 * view is built, and the OK button writes the edited text back through setNote and closes the
 * dialog. noteSource must be set, through setNoteSource or the public field, before the view is
 * created.
 */
package com.telrolia.mubeng.widget.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.courier.CourierFragment;
import com.telrolia.mubeng.helper.AppHelper;

public class InputNoteDialog extends DialogFragment {
    private static final String TAG = InputNoteDialog.class.getSimpleName();

    public CourierFragment noteSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_input_note, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button okButton = (Button) v.findViewById(R.id.dialog_ok);
        final EditText content = (EditText) v.findViewById(R.id.dialog_content);

        content.setText(noteSource.getNote());

        AppHelper.setThemedBackground(getContext(), okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place the note is written back, so closing the dialog any other
                // way leaves the fragment's earlier note as it was.
                noteSource.setNote(content.getText().toString());
                dismiss();
            }
        });

        return v;
    }

    public void setNoteSource(CourierFragment source)
    {
        this.noteSource = source;
    }
}
