/*
 * Runs a two-step sign-in screen. login checks that both fields are filled and that the network is
 * reachable, then starts LoginAsyncTask; on success that task saves the credentials, role and
 * one-time code in the login_session preferences, swaps the login panel for the OTP panel and
 * starts BankAsyncTask to fetch and store bank rows. otpClick compares the typed code with the
 * saved one and, on a match, sets IsLoggedIn and IsOTP and opens DashboardActivity. onCreate skips
 * the screen when both flags are already true. The activity and the tasks pass data through the
 * shared fields UName, Password, loginStatus and bankStatus, which are written on one thread and
 * read on another.
 */
package in.seldeto.app.dhanvarsha;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import in.seldeto.app.dhanvarsha.AndroidFunctionsClass.BankDBHelper;
import in.seldeto.app.dhanvarsha.AndroidFunctionsClass.ConnectionHelper;
import in.seldeto.app.dhanvarsha.AndroidFunctionsClass.JsonParseHelper;
import in.seldeto.app.dhanvarsha.AndroidFunctionsClass.LoginDBHelper;
import in.seldeto.app.dhanvarsha.AndroidFunctionsClass.LoginDetail;
import in.seldeto.app.dhanvarsha.Services.SeldetoServices;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private SeldetoServices services = new SeldetoServices();
    /**
     * These are inner-class instances, so they need the enclosing services object created on the
     * line above first.
     */
    private SeldetoServices.SeldetoLoginService loginService = services.new SeldetoLoginService();
    private SeldetoServices.HelloWorld helloWorld = services.new HelloWorld();
    private SeldetoServices.BankDetailService bankDetailService = services.new BankDetailService();

    /**
     * LoginAsyncTask fills this on the worker thread. Index 0 is compared with "1" for success,
     * index 1 is saved as login_role and index 2 as login_OTP.
     */
    private String[] loginStatus;
    private String bankStatus;
    /**
     * Each task's onPreExecute copies these from the text fields on the UI thread, so
     * doInBackground reads them without touching the views.
     */
    private String UName;
    private String Password;

    @Bind(R.id.loginlay)
    LinearLayout lay_login;
    @Bind(R.id.otplay)
    LinearLayout lay_otp;
    @Bind(R.id.login_id)
    EditText txtLoginID;
    @Bind(R.id.login_password)
    EditText txtPassword;
    @Bind(R.id.txtOTP)
    EditText txtOTP;
    @Bind(R.id.tv_otpmsg)
    TextView tv_otpmsg;
    @Bind(R.id.chb_remeber_me)
    CheckBox chb_remeber_me;

    @Bind(R.id.btnLogin)
    Button btnLogin;
    @Bind(R.id.btnOTP)
    Button btnOTP;
    @Bind(R.id.btnCancel)
    Button btnCancel;

    /**
     * Built once, hidden, in onCreate and then shown and hidden again for each login rather than
     * recreated.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    /**
     * Holds the IsLoggedIn, IsOTP and IsRemember flags plus login_name, login_password, login_role
     * and login_OTP. The single editor serves every write, and each write is followed by apply.
     */
    private SharedPreferences mySession;
    private SharedPreferences.Editor editor;

    LoginDBHelper loginDBHelper;
    BankDBHelper bankDBHelper;

    /**
     * Each start replaces these references, so the pending checks only ever see the newest task of
     * each kind, and they do not keep that task alive.
     */
    private WeakReference<BankAsyncTask> bankWeakAsyncRef;
    private WeakReference<LoginAsyncTask> loginWeakAsyncRef;
    /**
     * This field is static, so it outlives the activity. It is set to true after a successful
     * first step and is never cleared in this class.
     */
    public static boolean Login_Session = false;

    @OnClick(R.id.fab_login)
    public void fabAction() {
        // The activity only closes if the user taps the snackbar action before the long duration
        // runs out.
        Snackbar.make(findViewById(R.id.fab_login).getRootView(),
                "Exit from app?", Snackbar.LENGTH_LONG)

                .setAction("Press Yes", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).show();
    }

    @OnClick(R.id.btnLogin)
    public void login() {
        try {
            // Both fields must be non-blank after trimming. Only then is connectivity checked, so
            // an empty form shows "Incorrect Details" without touching the network.
            if (!txtLoginID.getText().toString().trim().equals("") && !txtPassword.getText().toString().trim().equals("")) {
                if (ConnectionHelper.checkInternetConenction((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    startLoginAsyncTask();
                } else {
                    Toast.makeText(LoginActivity.this, "Problem! Couldn't connect to Internet",Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Snackbar.make(findViewById(R.id.login_id).getRootView(),
                        "Incorrect Details", Snackbar.LENGTH_LONG)
                        .show();
            }
        }
        catch (Exception x){
            Log.d("Login Exception",x.getMessage());
        }
    }

    @OnClick(R.id.btnOTP)
    public void otpClick() {
        try{
            // The comparison is numeric: both the typed code and the saved login_OTP go through
            // Integer.parseInt, so a typed "0123" matches a saved "123". If login_OTP was never
            // saved, its default fails to parse and the catch below runs.
            if (!txtOTP.getText().toString().trim().equals("") && (Integer.parseInt(txtOTP.getText().toString().trim()) == Integer.parseInt(mySession.getString("login_OTP", "")))) {
                // onCreate skips this screen next time only when both of these flags are true.
                editor.putBoolean("IsLoggedIn", true).apply();
                editor.putBoolean("IsOTP", true).apply();
                Intent iHome = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(iHome);
                progressDialog.dismiss();
                finish();
            } else {
                editor.putBoolean("IsLoggedIn", false).apply();
                editor.putBoolean("IsOTP", false).apply();
                tv_otpmsg.setText("Enter a valid OTP");
            }
        }
        catch (Exception ex){
            // Parse failures, such as letters in the OTP field, end up here. They clear both flags
            // but leave tv_otpmsg unchanged.
            editor.putBoolean("IsLoggedIn", false).apply();
            editor.putBoolean("IsOTP", false).apply();
        }
    }

    @OnClick(R.id.btnCancel)
    public void CancelClick() {
        try {
            // Goes back to the first step. It clears the flags and re-enables the fields that
            // onPostExecute disabled, but leaves the saved login_OTP in place.
            editor.putBoolean("IsLoggedIn", false).apply();
            editor.putBoolean("IsOTP", false).apply();
            lay_login.setVisibility(View.VISIBLE);
            lay_otp.setVisibility(View.GONE);
            txtLoginID.setEnabled(true);
            txtPassword.setEnabled(true);
        } catch (Exception ex) {

        }
    }

    @OnFocusChange(R.id.login_id)
    public void getRemembered() {
        try {
                // The lookup only runs when the trimmed id is exactly 10 characters long. If a
                // saved entry exists, the first one refills both fields and ticks remember-me. If
                // there is no entry, the password is cleared and remember-me is unticked.
                if (txtLoginID.getText().toString().trim().length() == 10) {
                    List<LoginDetail> lstLogins = loginDBHelper.getLogins(txtLoginID.getText().toString().trim());
                    if (lstLogins.size() > 0) {
                        txtLoginID.setText(lstLogins.get(0).getMobile());
                        txtPassword.setText(lstLogins.get(0).getPasswd());
                        chb_remeber_me.setChecked(true);
                    } else {
                        txtPassword.setText("");
                        chb_remeber_me.setChecked(false);
                    }
                }

        } catch (Exception exception) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This must come after setContentView, because the binder finds the views in the inflated
        // layout.
        ButterKnife.bind(this);
        try {
            helloWorld.HelloWorld();
        } catch (Exception ex) {
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog = new AlertDialog.Builder(LoginActivity.this).create();

        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Validating...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.hide();

        bankDBHelper = new BankDBHelper(this);
        loginDBHelper = new LoginDBHelper(this);
        // These are set before the skip check below and before any handler can run, and every
        // handler writes through editor.
        mySession = this.getSharedPreferences("login_session", MODE_PRIVATE);
        editor = mySession.edit();

        try {
            // Only a completed OTP step leaves both flags true. Otherwise the login form stays on
            // screen.
            if (mySession.getBoolean("IsLoggedIn", false) && mySession.getBoolean("IsOTP",false)) {
                Intent iMain = new Intent(getBaseContext(), DashboardActivity.class);
                startActivity(iMain);
                finish();
            }
        } catch (Exception ex) {
            finish();
        }
    }

    private void startLoginAsyncTask() {
        try {
            progressDialog.show();
            LoginAsyncTask objATsk = new LoginAsyncTask(LoginActivity.this);
            // Since this reference is overwritten on every start, isPendingAsyncTask reports only
            // on the newest login task.
            loginWeakAsyncRef = new WeakReference<LoginAsyncTask>(objATsk);
            objATsk.execute();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true only when the newest login task is still reachable and its status is not
     * FINISHED. AsyncTask marks a task FINISHED only after onPostExecute returns, so the check
     * still passes inside that task's own callback.
     */
    private boolean isPendingAsyncTask() {
        boolean result = false;
        try {
            if (null != loginWeakAsyncRef) {
                LoginAsyncTask objATsk = loginWeakAsyncRef.get();
                if (null != objATsk) {
                    if (!objATsk.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    private void startBankAsyncTask() {
        try {
            BankAsyncTask objBATsk = new BankAsyncTask(LoginActivity.this);
            bankWeakAsyncRef = new WeakReference<BankAsyncTask>(objBATsk);
            objBATsk.execute();
        } catch (Exception ex) {

        }
    }

    private boolean isBankPendingAsyncTask() {
        boolean result = false;
        try {
            if (null != bankWeakAsyncRef) {
                BankAsyncTask objBATsk = bankWeakAsyncRef.get();
                if (null != objBATsk) {
                    if (!objBATsk.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    private class LoginAsyncTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginActivity> lActWeakRef;

        private LoginAsyncTask(LoginActivity loginAct) {
            lActWeakRef = new WeakReference<LoginActivity>(loginAct);
        }
        @Override
        protected String doInBackground(String... params) {
            // This runs off the UI thread. The returned string is never inspected; the real
            // outcome is passed through loginStatus.
            loginStatus = loginService.doLogin(UName, Password);
            return "1";
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            UName= txtLoginID.getText().toString().trim();
            Password = txtPassword.getText().toString().trim();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.hide();
            try {
                // Results are applied only while the activity is reachable and this task is still
                // the tracked one; otherwise they are dropped. If loginStatus is null or has fewer
                // than three entries, the access throws and the error is only logged.
                if (null != lActWeakRef.get() && isPendingAsyncTask()) {

                    // For a reply such as {"1", role, code}, this saves the name, password, role
                    // and code and keeps IsOTP false until otpClick confirms the code.
                    if (loginStatus[0].equals("1")) {
                        editor.putString("login_name", txtLoginID.getText().toString().trim()).apply();
                        editor.putString("login_password", txtPassword.getText().toString().trim()).apply();
                        editor.putString("login_role", loginStatus[1]).apply();
                        editor.putString("login_OTP", loginStatus[2]).apply();
                        editor.putBoolean("IsOTP", false).apply();
                        // Remember-me either stores this id and password in loginDBHelper or
                        // deletes the stored entry for the id. getRemembered later reads that
                        // table.
                        if (chb_remeber_me.isChecked()) {
                            editor.putBoolean("IsRemember", true).apply();
                            loginDBHelper.insertLogin(txtLoginID.getText().toString().trim(), txtPassword.getText().toString(), "");
                        } else {
                            editor.putBoolean("IsRemember", false).apply();
                            loginDBHelper.deleteLogin(txtLoginID.getText().toString().trim());
                        }
                        // The bank download starts right away, before the OTP has been entered.
                        startBankAsyncTask();
                        lay_login.setVisibility(View.GONE);
                        lay_otp.setVisibility(View.VISIBLE);
                        progressDialog.hide();
                        // Locking the fields keeps the credentials fixed during the OTP step.
                        // CancelClick unlocks them.
                        txtLoginID.setEnabled(false);
                        txtPassword.setEnabled(false);
                        Login_Session = true;
                    } else {
                        Toast.makeText(getApplicationContext(), "Please try again...", Toast.LENGTH_SHORT).show();
                    }
                    super.onPostExecute(result);
                }
            } catch (Exception ex) {
                Log.v("Error:", ex.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }
    }

    private class BankAsyncTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginActivity> bActWeakRef;

        private BankAsyncTask(LoginActivity loginAct) {
            bActWeakRef = new WeakReference<LoginActivity>(loginAct);
        }
        @Override
        protected String doInBackground(String... params) {
            // The raw reply is kept in bankStatus, and onPostExecute parses it from there rather
            // than from result.
            bankStatus = bankDetailService.getBankDetail(UName,Password);
            return bankStatus;
        }

        @Override
        protected void onPreExecute() {
            // The fields are copied again here, although after a successful login step they hold
            // the same values the login task used.
            UName= txtLoginID.getText().toString().trim();
            Password = txtPassword.getText().toString().trim();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (null != bActWeakRef.get() && isBankPendingAsyncTask()) {
                    // A reply of "-1" stores nothing. Any other reply is parsed for its banks
                    // array, and each element's ID, BankName and AccountNo are passed to
                    // insertBank.
                    if (!bankStatus.trim().equals("-1")) {
                        JsonParseHelper jsonParseHelper = new JsonParseHelper();
                        JSONArray jsonArray = jsonParseHelper.getParseJsonArray(bankStatus, "banks");
                        BankDBHelper.insertCheck = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // If any element lacks one of these keys, getString throws, the loop
                            // stops at that element, and the error is only logged.
                            bankDBHelper.insertBank(jsonObject.getString("ID"), jsonObject.getString("BankName"), jsonObject.getString("AccountNo"));
                        }
                    }
                    super.onPostExecute(result);
                }
            } catch (Exception ex) {
                Log.v("Error:", ex.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }
    }


    @Override
    public void onBackPressed() {
        // Back does not close the activity directly. It shows the same exit confirmation as the
        // floating button, so the activity only closes through the snackbar action.
        Snackbar.make(findViewById(R.id.fab_login).getRootView(),
                "Exit from app?", Snackbar.LENGTH_LONG)

                .setAction("Press Yes", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).show();
    }
}
