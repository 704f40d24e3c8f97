/*
 * Shows the login form and passes what the user types to the hosting Activity, which must
 * implement OnLoginPressedListener; onAttach enforces this before the view exists. Flags in the
 * arguments decide whether the access-code fields, the registration button and the back button
 * appear. The back button returns to the event list and clears the stored event id.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

public class LoginFragment extends BasicFragment {

    /**
     * Set in onAttach; every click handler below calls through it.
     */
    OnLoginPressedListener lListener;
    private View view;

    /**
     * Both default to false and are overwritten from the arguments in onCreate; false hides the
     * matching controls.
     */
    private boolean fAccesscode = false;
    private boolean fRegistrazione = false;

    public interface OnLoginPressedListener {
        /**
         * errMsg is the text the listener receives for a refused login; this fragment always sends
         * "Accesso non consentito".
         */
        public void onLoginPressed(String user, String pass, String accessCode, String errMsg);

        public void onRegistramiPressed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at once, with a message naming the Activity, if the Activity does not
            // implement the listener.
            lListener = (OnLoginPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoginPressedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null; a missing key reads as false.
        Bundle bundle = getArguments();
        fAccesscode = bundle.getBoolean("fAccesscode");
        fRegistrazione = bundle.getBoolean("fRegistrazione");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.login_layout, container, false);

        // The access-code field and its label are hidden with GONE, so they take no space in the
        // layout.
        if (!fAccesscode) {
            view.findViewById(R.id.accesscode).setVisibility(View.GONE);
            view.findViewById(R.id.accesscode_text).setVisibility(View.GONE);

        }

        if (!fRegistrazione) {
            view.findViewById(R.id.registrami_button).setVisibility(View.GONE);
        }

        Button login_button = (Button) view.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The access-code text is read even when the field is hidden, and the listener
                // gets whatever it holds.
                EditText editx = (EditText) view.findViewById(R.id.password);
                String pass = editx.getText().toString();
                editx = (EditText) view.findViewById(R.id.username);
                String user = editx.getText().toString();
                editx = (EditText) view.findViewById(R.id.accesscode);
                String accessCode = editx.getText().toString();

                // Tento di nascondere la tastiera
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through two fields' window tokens, access code first and
                // then password.
                imm.hideSoftInputFromWindow(editx.getWindowToken(), 0);
                editx = (EditText) view.findViewById(R.id.password);
                imm.hideSoftInputFromWindow(editx.getWindowToken(), 0);

                // No input is checked here; the listener decides what happens next.
                lListener.onLoginPressed(user, pass, accessCode, "Accesso non consentito");
            }
        });

        Button indietroButton = (Button) view.findViewById(R.id.indietro_button);
        // COntrollo se proviene da un evento multi
        if (getArguments().getBoolean("eventoInMulti")) {
            indietroButton.setVisibility(View.VISIBLE);
        }
        indietroButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tento di tornare alla lista degli eventi
                Intent intent = new Intent(getActivity(), AppActivity.class);
                // CLEAR_TOP returns to an existing AppActivity and closes the screens above it,
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);

                // Rimuovo l'id evento selezionato
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "com.pellaTia.apptc20",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, so the event id is gone before this handler
                // returns.
                editor.remove("com.pellaTia.apptc20.ID_EVENTO");
                editor.commit();

            }
        });

        Button registramiButton = (Button) view.findViewById(R.id.registrami_button);
        registramiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lListener.onRegistramiPressed();
            }
        });

        return view;
    }

}
