/*
 * Shows a password-change form and sends the change to the server once every field passes its
 * check. A Save click checks the current, new and confirm fields in that order and stops at the
 * first failure, marking that field's input layout with an error and focusing it. When all pass,
 * it hides the keyboard and either shows a red offline snackbar or starts a PasswordUpdateTask.
 * The task disables Save and shows a progress box, posts the request off the main thread, and then
 * reads the JSON reply on the main thread to clear the form or show an error. Both the click
 * handler and the task find their views through the shared vRoot.
 */
package com.zalmelix.tksforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSettings extends Fragment {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    /**
     * Root of the inflated layout, set in onCreateView. The click handler and PasswordUpdateTask
     * look up views through it, so the task's callbacks rely on this view still being the form on
     * screen.
     */
    protected View vRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_settings, container, false);
        Button btnSave = vRoot.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout tilCurrentPasword = vRoot.findViewById(R.id.tilCurrentPasword);
                EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                TextInputLayout tilNewPassword = vRoot.findViewById(R.id.tilNewPassword);
                EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);
                TextInputLayout tilConfirmPassword = vRoot.findViewById(R.id.tilConfirmPassword);
                EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);
                // Every field is trimmed before any check, so "  abcd " counts as four characters
                // and fails the five-character minimum below.
                String sCurrentPassword = etCurrentPassword.getText().toString().trim();
                String sNewPassword = etNewPassword.getText().toString().trim();
                String sConfirmPassword = etConfirmPassword.getText().toString().trim();
                // The nested else blocks clear an earlier error on a field only after that field
                // passes, so at most one field is flagged per click.
                if (sCurrentPassword.length() < 5) {
                    tilCurrentPasword.setErrorEnabled(true);
                    tilCurrentPasword.setError("Please provide a valid Current Password");
                    etCurrentPassword.requestFocus();
                }
                else{
                    tilCurrentPasword.setErrorEnabled(false);
                    tilCurrentPasword.setError("");
                    if (sNewPassword.length() < 5) {
                        tilNewPassword.setErrorEnabled(true);
                        tilNewPassword.setError("Invalid New Password, please enter a valid Password");
                        etNewPassword.requestFocus();
                    }
                    else{
                        tilNewPassword.setErrorEnabled(false);
                        tilNewPassword.setError("");
                        // Case is ignored here, so a current "abcde" and a new "ABCDE" count as
                        // the same password. The new and confirm fields are both emptied before
                        // the user retries.
                        if (sNewPassword.equalsIgnoreCase(sCurrentPassword)) {
                            tilNewPassword.setErrorEnabled(true);
                            tilNewPassword.setError("The Current and New Passwords cannot be same");
                            etNewPassword.setText("");
                            etConfirmPassword.setText("");
                            etNewPassword.requestFocus();
                        }
                        else{
                            tilNewPassword.setErrorEnabled(false);
                            tilNewPassword.setError("");
                            // Confirm must be at least five characters and must match the new
                            // password exactly.
                            if (sConfirmPassword.length() < 5 || !sNewPassword.equals(sConfirmPassword)) {
                                tilConfirmPassword.setErrorEnabled(true);
                                tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
                                etConfirmPassword.requestFocus();
                            }
                            else{
                                tilConfirmPassword.setErrorEnabled(false);
                                tilConfirmPassword.setError("");
                                // Runs only after every check passes, so the keyboard stays open
                                // while the user fixes a field.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                                // Nothing is sent while offline. The red snackbar is anchored to
                                // the scroll view, and its text is set to white so it can be read
                                // on that background.
                                if (Common.isOffline(getContext())){
                                    ScrollView svContents = vRoot.findViewById(R.id.svContents);
                                    Snackbar sbNoInternet = Snackbar.make(svContents, "Please connect to Internet first", Snackbar.LENGTH_LONG);
                                    sbNoInternet.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                                    TextView tvSnackBar = sbNoInternet.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                                    tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                                    sbNoInternet.show();
                                }
                                else{
                                    // The array order is the contract with updatePassword: index 0
                                    // is the current password and index 1 the new one. AsyncTask
                                    // passes this String[] itself as the varargs array, which is
                                    // why the cast in doInBackground succeeds.
                                    new PasswordUpdateTask(getContext()).execute(new String[]{sCurrentPassword, sNewPassword});
                                }
                            }
                        }
                    }
                }
            }
        });
        return vRoot;
    }

    /**
     * A raw AsyncTask whose parameters, progress and result are all Object. The casts in
     * doInBackground and onPostExecute supply the real types, String[] in and String out.
     */
    public class PasswordUpdateTask extends AsyncTask{
        /**
         * Built from the fragment's context when the task is created. It is shown in onPreExecute
         * and dismissed in showResult, so it stays up for the whole request.
         */
        public final ProgressBox pbProgress;

        public PasswordUpdateTask(Context context) {
            pbProgress = ProgressBox.setup(context);
        }

        /**
         * Runs on the background thread. It adds the signed-in account id and username from App to
         * the two passwords and returns API.POST's reply for the update-password.php endpoint.
         */
        public String updatePassword(String ... passwords){
            ContentValues cvRequest = new ContentValues();
            cvRequest.put("AccountId", App.sAccountId);
            cvRequest.put("Username", App.sUsername);
            cvRequest.put("OldPassword", passwords[0]);
            cvRequest.put("NewPassword", passwords[1]);
            return API.POST("update-password.php", cvRequest);
        }

        /**
         * Runs on the main thread with the server's reply. The JSON must hold a "Status" field.
         * "OK" in any case counts as success, and any other value is shown using the reply's
         * "Message" field.
         */
        public void showResult(String sResult){
            try {
                JSONObject joResult = new JSONObject(sResult);
                String sStatus = joResult.getString("Status");
                // On success all three fields are emptied and Save is enabled again, so the form
                // is ready for another change.
                if (sStatus.equalsIgnoreCase("OK")) {
                    Toast.makeText(pbProgress.getContext(), "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();
                    EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                    etCurrentPassword.setText("");
                    EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);
                    etNewPassword.setText("");
                    EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);
                    etConfirmPassword.setText("");
                    Button btnSave = vRoot.findViewById(R.id.btnSave);
                    btnSave.setEnabled(true);
                }
                else{
                    ScrollView svContents = vRoot.findViewById(R.id.svContents);
                    Snackbar sbAuthError = Snackbar.make(svContents, joResult.getString("Message"), Snackbar.LENGTH_LONG);
                    sbAuthError.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvSnackBar = sbAuthError.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                    tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                    sbAuthError.show();
                    Button btnSave = vRoot.findViewById(R.id.btnSave);
                    btnSave.setEnabled(true);
                    EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                    etCurrentPassword.requestFocus();
                }
            }
            catch (JSONException e) {
                Button btnSave = vRoot.findViewById(R.id.btnSave);
                btnSave.setEnabled(true);
                ScrollView svContents = vRoot.findViewById(R.id.svContents);
                Snackbar sbNoInternet = Snackbar.make(svContents, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                sbNoInternet.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvSnackBar = sbNoInternet.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
                sbNoInternet.show();
            }
            // Sits after the try/catch, so the progress box is dismissed on success, on a server
            // error and on a parse failure.
            pbProgress.dismiss();
        }

        @Override
        public Object doInBackground(Object[] lists) {
            // The Object[] here is the String[] given to execute, so the cast holds.
            return updatePassword((String[]) lists);
        }

        @Override
        public void onPostExecute(Object object) {
            showResult((String) object);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pbProgress.show();
            Button btnSave = vRoot.findViewById(R.id.btnSave);
            btnSave.setEnabled(false);
        }
    }
}
