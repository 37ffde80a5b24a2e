/*
 * Collects a six-digit access code from six separate boxes and passes it on to LoginActivity as it
 * changes, and lets the driver ask for a new code. Each box has its own TextWatcher. The watcher
 * writes the box's number into one slot of a shared six-int array, rebuilds the whole code string
 * from that array and stores it through LoginActivity.setUserGivenAccessCode. The same watchers,
 * plus a key listener on each box, move focus right once a box is filled and left once it is
 * emptied. The resend button reads the stored phone number from the "user_data" preferences and
 * asks ApiSingleton for a new code.
 */
package com.norridex.drive.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Driver;
import com.norridex.drive.ui.activities.LoginActivity;
import com.norridex.drive.utils.DialogUtils;

public class AccessCodeFragment extends Fragment {

    private static final String TAG = "AccessCodeFragment";
    final float enabled = 1;
    /**
     * One slot per box: index 0 for codeInput0 through 5 for codeInput5. Each watcher writes only
     * its own slot and an emptied box is set back to 0, so the array starts as all zeros before
     * anything is typed.
     */
    private final int[] accessCodeArray = new int[6];
    /**
     * Bound when the fragment object is constructed, so Copia_Drive_Android's application context
     * must already exist by then. The resend button reads the driver's phone number from this
     * "user_data" file.
     */
    private final SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);

    /**
     * Appends the decimal form of each entry in order with no separator, so {1,2,0,0,0,9} gives
     * "120009". An empty box therefore appears as "0" in its position, and an entry above 9 would
     * add more than one character.
     */
    private String turnAccessCodeArrayIntoString(int[] anAccessCodeArray) {
        StringBuilder accessCode = new StringBuilder();
        for (int anAccessCodeArray1 : anAccessCodeArray) {
            accessCode.append(String.valueOf(anAccessCodeArray1));
        }
        return accessCode.toString();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View accessCodeView = inflater.inflate(R.layout.fragment_access_code, container, false);

        EditText editText0 = (EditText) accessCodeView.findViewById(R.id.codeInput0);
        EditText editText1 = (EditText) accessCodeView.findViewById(R.id.codeInput1);
        EditText editText2 = (EditText) accessCodeView.findViewById(R.id.codeInput2);
        EditText editText3 = (EditText) accessCodeView.findViewById(R.id.codeInput3);
        EditText editText4 = (EditText) accessCodeView.findViewById(R.id.codeInput4);
        EditText editText5 = (EditText) accessCodeView.findViewById(R.id.codeInput5);

        Button mResendCodeButton = (Button) accessCodeView.findViewById(R.id.resendCodeButton);

        // Box n gets watcher n, and each watcher writes a fixed array index. Pairing them
        // differently would put digits in the wrong place in the code.
        editText0.addTextChangedListener(textChanged0);
        editText1.addTextChangedListener(textChanged1);
        editText2.addTextChangedListener(textChanged2);
        editText3.addTextChangedListener(textChanged3);
        editText4.addTextChangedListener(textChanged4);
        editText5.addTextChangedListener(textChanged5);

        // The key listeners also catch a Delete press on an already empty box. That press changes
        // no text, so it never reaches the watchers.
        swapFocusOnKeyPress(editText0);
        swapFocusOnKeyPress((editText1));
        swapFocusOnKeyPress((editText2));
        swapFocusOnKeyPress((editText3));
        swapFocusOnKeyPress((editText4));
        swapFocusOnKeyPress((editText5));

        // Entry starts at the first box, so the first digit typed lands in slot 0.
        editText0.requestFocus();

        mResendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces whatever code the driver typed with a fixed placeholder before a new
                // code is requested.
                LoginActivity.setUserGivenAccessCode("xxxxxx");
                String phone = null;
                // This value is used only in the log line below; the number actually sent is
                // phone, which is set inside the check.
                String phoneNumber = prefs.getString("driverPhoneNumber", null);

                // A new code is asked for only with a stored number longer than 6 characters; a
                // missing or short one shows the error and sends nothing.
                if (prefs.contains("driverPhoneNumber")
                        && prefs.getString("driverPhoneNumber", null).length() > 6) {
                    phone = prefs.getString("driverPhoneNumber", null);
                } else {
                    DialogUtils.showErrorDialog(getContext(), "Error retrieving phone number,\nplease press the back button above and enter it again.");
                    return;
                }
                Log.e(TAG, "onClick: Phone number called from access code fragment " + phoneNumber);
                // The number is wrapped in a Driver and handed to ApiSingleton; nothing here waits
                // for or reads the reply.
                Driver user = new Driver(phone);
                ApiSingleton.getInstance().requestAccessCode(user);
            }
        });
        // Runs on every view creation, so LoginActivity's floating button is enabled again
        // whenever this screen is rebuilt.
        LoginActivity.enableFab();
        return accessCodeView;
    }

    /**
     * Watcher for box 0. The five watchers after it repeat these steps and differ only in the
     * array slot they write; the last one also toggles the keyboard once it is filled.
     */
    private final TextWatcher textChanged0 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged: CharSequence " + s);
            Log.d(TAG, "beforeTextChanged: " + s.length());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: CharSequence " + s);
            Log.d(TAG, "onTextChanged: " + s.length());
            // Focus moves from whatever view the activity currently has focused, not necessarily
            // the box that changed. focusSearch can return null when no view lies in that
            // direction, and the checks then leave focus where it is.
            if (s.length() >= 1) {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                    thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }
            } else {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                    thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: Editable " + s);
            Log.d(TAG, "afterTextChanged: " + s.length());
            // A cleared box reads as "0" again, like one that was never filled.
            if (s.length() >= 1) {
                // The box's whole text must parse as an int, or Integer.valueOf throws
                // NumberFormatException. A box holding "7" stores 7 here.
                accessCodeArray[0] = Integer.valueOf(s.toString());
                Log.e(TAG, "afterTextChanged: after: " + s.toString());
            } else {
                accessCodeArray[0] = 0;
            }
            // While slot 5 is zero or more, the full six-slot string is pushed to LoginActivity on
            // every edit, not only once all boxes are filled. With 4 and 7 in the first two boxes,
            // the stored code is "470000".
            if (accessCodeArray[5] >= 0) {
                LoginActivity.setUserGivenAccessCode(turnAccessCodeArrayIntoString(accessCodeArray));
                Log.e(TAG, "afterTextChanged: Access code updated");
            }

        }
    };
    /**
     * Watcher for box 1: the same focus moves and code rebuild as box 0, writing slot 1.
     */
    private final TextWatcher textChanged1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged: CharSequence " + s);
            Log.d(TAG, "beforeTextChanged: " + s.length());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: CharSequence " + s);
            Log.d(TAG, "onTextChanged: " + s.length());
            if (s.length() >= 1) {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                    thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }
            } else {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                    thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: Editable " + s);
            Log.d(TAG, "afterTextChanged: " + s.length());
            if (s.length() >= 1) {
                accessCodeArray[1] = Integer.valueOf(s.toString());
                Log.e(TAG, "afterTextChanged: after: " + s.toString());
            } else {
                accessCodeArray[1] = 0;
            }
            if (accessCodeArray[5] >= 0) {
                LoginActivity.setUserGivenAccessCode(turnAccessCodeArrayIntoString(accessCodeArray));
                Log.e(TAG, "afterTextChanged: Access code updated");
            }
        }
    };
    /**
     * Watcher for box 2, writing slot 2.
     */
    private final TextWatcher textChanged2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged: CharSequence " + s);
            Log.d(TAG, "beforeTextChanged: " + s.length());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: CharSequence " + s);
            Log.d(TAG, "onTextChanged: " + s.length());
            if (s.length() >= 1) {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                    thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }
            } else {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                    thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: Editable " + s);
            Log.d(TAG, "afterTextChanged: " + s.length());
            if (s.length() >= 1) {
                accessCodeArray[2] = Integer.valueOf(s.toString());
                Log.e(TAG, "afterTextChanged: after: " + s.toString());
            } else {
                accessCodeArray[2] = 0;
            }
            if (accessCodeArray[5] >= 0) {
                LoginActivity.setUserGivenAccessCode(turnAccessCodeArrayIntoString(accessCodeArray));
                Log.e(TAG, "afterTextChanged: Access code updated");
            }
        }
    };
    /**
     * Watcher for box 3, writing slot 3.
     */
    private final TextWatcher textChanged3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged: CharSequence " + s);
            Log.d(TAG, "beforeTextChanged: " + s.length());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: CharSequence " + s);
            Log.d(TAG, "onTextChanged: " + s.length());
            if (s.length() >= 1) {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                    thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }
            } else {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                    thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: Editable " + s);
            Log.d(TAG, "afterTextChanged: " + s.length());
            if (s.length() >= 1) {
                accessCodeArray[3] = Integer.valueOf(s.toString());
                Log.e(TAG, "afterTextChanged: after: " + s.toString());
            } else {
                accessCodeArray[3] = 0;
            }
            if (accessCodeArray[5] >= 0) {
                LoginActivity.setUserGivenAccessCode(turnAccessCodeArrayIntoString(accessCodeArray));
                Log.e(TAG, "afterTextChanged: Access code updated");

            }
        }
    };
    /**
     * Watcher for box 4, writing slot 4.
     */
    private final TextWatcher textChanged4 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged: CharSequence " + s);
            Log.d(TAG, "beforeTextChanged: " + s.length());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: CharSequence " + s);
            Log.d(TAG, "onTextChanged: " + s.length());
            if (s.length() >= 1) {
                View thisButton = getActivity().getCurrentFocus();

                if (thisButton != null && thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                    thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }
            } else {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                    thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: Editable " + s);
            Log.d(TAG, "afterTextChanged: " + s.length());
            if (s.length() >= 1) {
                accessCodeArray[4] = Integer.valueOf(s.toString());
                Log.e(TAG, "afterTextChanged: after: " + s.toString());
            } else {
                accessCodeArray[4] = 0;
            }
            if (accessCodeArray[5] >= 0) {
                LoginActivity.setUserGivenAccessCode(turnAccessCodeArrayIntoString(accessCodeArray));
                Log.e(TAG, "afterTextChanged: Access code updated");
            }

        }
    };

    /**
     * Watcher for the last box. Besides the shared steps, it toggles the soft keyboard once a
     * digit lands in slot 5.
     */
    private final TextWatcher textChanged5 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged: CharSequence " + s);
            Log.d(TAG, "beforeTextChanged: " + s.length());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: CharSequence " + s);
            Log.d(TAG, "onTextChanged: " + s.length());
            if (s.length() >= 1) {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                    thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                }
            } else {
                View thisButton = getActivity().getCurrentFocus();
                if (thisButton != null && thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                    thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: Editable " + s);
            Log.d(TAG, "afterTextChanged: " + s.length());
            if (s.length() >= 1) {
                accessCodeArray[5] = Integer.valueOf(s.toString());
                Log.e(TAG, "afterTextChanged: after: " + s.toString());

                // toggleSoftInput flips the keyboard's current state rather than forcing it shown
                // or hidden. It runs only when this box is non-empty, so deleting the last digit
                // leaves the keyboard as it is.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } else {
                accessCodeArray[5] = 0;
            }
            if (accessCodeArray[5] >= 0) {

                LoginActivity.setUserGivenAccessCode(turnAccessCodeArrayIntoString(accessCodeArray));
                Log.e(TAG, "afterTextChanged: Access code updated");
            }
        }
    };

    /**
     * Attaches a key listener to one box. When the box is empty, Delete moves focus to the left
     * neighbour. When the box holds text, any key moves focus right. The event's action is not
     * checked, so a key-down and a key-up can each move focus.
     */
    private void swapFocusOnKeyPress(final EditText et) {
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((et.getText().length() == 0) && (keyCode == KeyEvent.KEYCODE_DEL)) {
                    View thisButton = getActivity().getCurrentFocus();
                    assert thisButton != null;
                    if (thisButton.focusSearch(View.FOCUS_LEFT) != null) {
                        thisButton.focusSearch(View.FOCUS_LEFT).requestFocus();
                    }
                } else if (et.getText().length() >= 1) {
                    View thisButton = getActivity().getCurrentFocus();
                    assert thisButton != null;
                    if (thisButton.focusSearch(View.FOCUS_RIGHT) != null) {
                        thisButton.focusSearch(View.FOCUS_RIGHT).requestFocus();
                    }
                }
                // Returning false passes the key on, so the EditText still inserts or deletes the
                // character itself.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows LoginActivity's back button on every resume; that button is the way back the
        // resend error dialog points the driver to.
        LoginActivity.getmBackButton().setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The same toggle as in the last box's watcher, run each time the fragment resumes.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
