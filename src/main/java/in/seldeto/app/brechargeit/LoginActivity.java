/*
 * Runs a two-step sign-in. A background task sends the login ID and password to the login service,
 * and on success it stores the returned one-time code in the "login_session" preferences and swaps
 * to an OTP panel. A second task then fetches the user's bank list into BankDBHelper. A matching
 * code sets the IsLoggedIn and IsOTP flags and opens DashboardActivity, and onCreate skips
 * straight there when both flags are already true. UName and Password are shared by both tasks:
 * they are filled on the UI thread in onPreExecute and read in doInBackground.
 */
package in.seldeto.app.brechargeit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import in.seldeto.app.dhanvarsha.DashboardActivity;
import in.seldeto.app.dhanvarsha.Services.SeldetoServices;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private SeldetoServices services = new SeldetoServices();
    /**
     * Each service is an inner-class instance created from the one services object.
     */
    private SeldetoServices.SeldetoLoginService loginService = services.new SeldetoLoginService();
    private SeldetoServices.HelloWorld helloWorld = services.new HelloWorld();
    private SeldetoServices.BankDetailService bankDetailService = services.new BankDetailService();
    private SharedPreferences mySession;
    private SharedPreferences.Editor editor;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private String UName;
    private String Password, bankStatus;
    /**
     * Only ever set to true, after a successful login result.
     */
    public static boolean Login_Session;
    BankDBHelper bankDBHelper;
    LoginDBHelper loginDBHelper;
    /**
     * Filled by doLogin. onPostExecute reads index 0 ("1" means success), index 1 as the role and
     * index 2 as the one-time code.
     */
    private String[] loginStatus;
    /**
     * Weak references let the pending checks reach the most recent task without keeping it alive.
     */
    private WeakReference<LoginAsyncTask> loginWeakAsyncRef;
    private WeakReference<BankAsyncTask> bankWeakAsyncRef;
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
     * The snackbar alone does not close anything. Only tapping its action finishes the activity.
     * onBackPressed uses the same prompt.
     */
    @OnClick(R.id.fab_login) public void fabAction(){
        Snackbar.make(findViewById(R.id.fab_login).getRootView(), "Exit from app?", Snackbar.LENGTH_LONG)
                .setAction("Press Yes", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).show();
    }
    @OnClick(R.id.btnLogin) public void login(){
        //Login
        try {

            // Trimming means input made only of spaces counts as empty.
            if (txtLoginID.getText().toString().trim().equals("") || txtPassword.getText().toString().trim().equals("")) {
                Snackbar.make(findViewById(R.id.login_id).getRootView(), "Incorrect Details", Snackbar.LENGTH_LONG).show();


            } else {
                //Check Internet Access First
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Without a connection only a toast is shown and no task starts.
                if (ConnectionHelper.checkInternetConenction(connectivityManager)) {

                    startLoginAsyncTask();

                } else {
                    Toast.makeText(this, "Problem! Couldn't connect to Internet", Toast.LENGTH_SHORT).show();

                }
            }
        } catch (Exception ex) {
            Log.d("Login Exception", ex.getMessage());
        }
    }
    @OnClick(R.id.btnOTP) public void otpClick(){
        try {

            // The codes are compared as numbers, so a typed "0123" matches a stored "123". If no
            // code was stored, the default "" makes parseInt throw. Non-numeric input throws too,
            // and both cases land in the catch, which clears the flags.
            if (!txtOTP.getText().toString().trim().equals("")
                    && Integer.parseInt(txtOTP.getText().toString().trim()) == (Integer.parseInt(mySession.getString("login_OTP", "")))) {

                // Both flags must be true for onCreate to skip the login screen on the next
                // launch.
                editor.putBoolean("IsLoggedIn", true).apply();
                editor.putBoolean("IsOTP", true).apply();
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(intent);
                progressDialog.dismiss();
                finish();
            } else {
                editor.putBoolean("IsLoggedIn",false).apply();
                editor.putBoolean("IsOTP",false).apply();
                tv_otpmsg.setText("Enter a valid OTP");

            }
        } catch (Exception ex) {
            editor.putBoolean("IsLoggedIn",false).apply();
            editor.putBoolean("IsOTP",false).apply();
        }
    }
    /**
     * Returns to the credentials panel and re-enables the fields that a successful login disabled.
     * It also clears the flags, so the next launch shows login again.
     */
    @OnClick(R.id.btnCancel) public void CancelClick(){
        try
        {
            editor.putBoolean("IsLoggedIn",false).apply();
            editor.putBoolean("IsOTP",false).apply();
            lay_login.setVisibility(View.VISIBLE);
            lay_otp.setVisibility(View.GONE);
            txtLoginID.setEnabled(true);
            txtPassword.setEnabled(true);
        }
        catch (Exception ex){}
    }

    /**
     * Acts only when the trimmed ID is exactly 10 characters, so a 9-character entry changes
     * nothing. On a match the first saved entry fills both fields and ticks remember-me.
     */
    @OnFocusChange(R.id.login_id) public void getRemembered(){
        try {
            if (txtLoginID.getText().toString().trim().length() == 10) {
                List<LoginDetail> arrLogin = loginDBHelper.getLogins(txtLoginID.getText().toString().trim());
                if(arrLogin.size()>0){

                    txtLoginID.setText(arrLogin.get(0).getMobile());
                    txtPassword.setText(arrLogin.get(0).getPasswd());
                    chb_remeber_me.setChecked(true);
                }
                else
                {
                    // No saved entry for this ID clears any password left from an earlier lookup.
                    txtPassword.setText("");
                    chb_remeber_me.setChecked(false);
                }
            }
        }
        catch (Exception ex){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This must follow setContentView, because binding looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);
        try {
            // Its result is ignored and any exception is swallowed, so a failure here never blocks
            // the screen.
            helloWorld.HelloWorld();

        } catch (Exception ex) {
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog = new AlertDialog.Builder(this).create();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Validating...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Creates the dialog up front without showing it. The login task shows and hides it later.
        progressDialog.hide();

        bankDBHelper = new BankDBHelper(this);
        loginDBHelper = new LoginDBHelper(this);

        mySession = getSharedPreferences("login_session", MODE_PRIVATE);
        editor = mySession.edit();


        try {
            // If reading the flags throws, the activity closes instead of showing the form.
            if ((mySession.getBoolean("IsLoggedIn", false)) && (mySession.getBoolean("IsOTP", false))) {
                Intent intent = new Intent(getBaseContext(), DashboardActivity.class);
                startActivity(intent);
                finish();
            }

        } catch (Exception ex) {
            finish();
        }
    }


    /**
     * The weak reference is stored before execute so that isPendingAsyncTask can find this task
     * from inside its own onPostExecute.
     */
    private void startLoginAsyncTask() {
        try {
            progressDialog.show();
            LoginAsyncTask objATsk = new LoginAsyncTask(this);
            loginWeakAsyncRef = new WeakReference<LoginAsyncTask>(objATsk);
            objATsk.execute();

        } catch (Exception ex) {

        }
    }

    /**
     * Returns false when no task was started or its reference was cleared. AsyncTask marks a task
     * FINISHED only after onPostExecute returns, so a call made from onPostExecute still returns
     * true.
     */
    private boolean isPendingAsyncTask() {
        if (loginWeakAsyncRef != null && loginWeakAsyncRef.get() != null) {
            if (!loginWeakAsyncRef.get().getStatus().equals(AsyncTask.Status.FINISHED))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Unlike login, this shows no progress dialog, so the bank fetch runs unseen behind the OTP
     * panel.
     */
    private void startBankAsyncTask() {
        try {

            BankAsyncTask objBATsk = new BankAsyncTask(this);
            bankWeakAsyncRef = new WeakReference<BankAsyncTask>(objBATsk);
            objBATsk.execute();
        } catch (Exception ex) {

        }
    }

    private boolean isBankPendingAsyncTask() {
        if (bankWeakAsyncRef != null && bankWeakAsyncRef.get() != null) {
            if (!bankWeakAsyncRef.get().getStatus().equals(AsyncTask.Status.FINISHED))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }



    private class LoginAsyncTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginActivity> lActWeakRef;

        private LoginAsyncTask(LoginActivity loginAct) {
            lActWeakRef = new WeakReference<LoginActivity>(loginAct);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The outcome travels through the loginStatus field. The returned "1" is constant and
            // carries no meaning.
            loginStatus = loginService.doLogin(UName, Password);
            return "1";
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Values are read here on the UI thread, because doInBackground must not touch the
            // views.
            UName = txtLoginID.getText().toString().trim();
            Password = txtPassword.getText().toString().trim();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.hide();
            try {
                // Results are applied only while the activity is still reachable and this task is
                // still the tracked one.
                if (lActWeakRef.get() != null) {
                    if (LoginActivity.this.isPendingAsyncTask()) {
                        // If doLogin left loginStatus null, this throws, the exception is logged,
                        // and the panel stays unchanged.
                        if (loginStatus[0].equals("1")) {
                            editor.putString("login_name", txtLoginID.getText().toString().trim()).apply();
                            editor.putString("login_password", txtPassword.getText().toString().trim()).apply();
                            editor.putString("login_role", loginStatus[1]).apply();
                            // Saved so that otpClick can compare it with what the user types.
                            editor.putString("login_OTP", loginStatus[2]).apply();
                            editor.putBoolean("IsOTP", false).apply();
                            if (chb_remeber_me.isChecked()) {
                                editor.putBoolean("IsRemember", true).apply ();
                                loginDBHelper.insertLogin(txtLoginID.getText().toString().trim(), txtPassword.getText().toString(), "");
                            } else {
                                editor.putBoolean("IsRemember", false).apply();
                                loginDBHelper.deleteLogin(txtLoginID.getText().toString().trim());
                            }
                            // execute runs BankAsyncTask.onPreExecute right away on this thread,
                            // so it reads the ID and password before the next lines disable the
                            // fields.
                            startBankAsyncTask();
                            lay_login.setVisibility(View.GONE);
                            lay_otp.setVisibility(View.VISIBLE);
                            progressDialog.hide();
                            txtLoginID.setEnabled(false);
                            txtPassword.setEnabled(false);
                            Login_Session = true;
                        } else {
                            Toast.makeText(getApplicationContext(), "Please try again...", Toast.LENGTH_SHORT).show();
                        }
                        super.onPostExecute(s);
                    }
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
        protected void onCancelled(String s) {
            super.onCancelled(s);

        }
    }

    private class BankAsyncTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginActivity> bActWeakRef;

        private BankAsyncTask(LoginActivity loginAct) {
            bActWeakRef = new WeakReference<LoginActivity>(loginAct);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The raw response is kept in bankStatus. "-1" is treated below as no data.
            bankStatus = bankDetailService.getBankDetail(UName, Password);
            return bankStatus;
        }

        @Override
        protected void onPreExecute() {
            UName = txtLoginID.getText().toString().trim();
            Password = txtPassword.getText().toString().trim();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {

            try {
                if (bActWeakRef.get() != null) {
                    if (LoginActivity.this.isBankPendingAsyncTask()) {
                        if (!bankStatus.trim().equals("-1")) {
                            JsonParseHelper jsonParseHelper = new JsonParseHelper();
                            JSONArray jsonArray = jsonParseHelper.getParseJsonArray(bankStatus, "banks");
                            // The static counter is reset to 0 before each batch of inserts.
                            BankDBHelper.insertCheck = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // Each object must have ID, BankName and AccountNo. A missing key
                                // throws JSONException, which skips the remaining banks and is
                                // logged below.
                                bankDBHelper.insertBank(jsonObject.getString("ID"), jsonObject.getString("BankName"), jsonObject.getString("AccountNo"));
                            }
                        }
                        super.onPostExecute(s);
                    }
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
        protected void onCancelled(String s) {
            super.onCancelled(s);

        }
    }

    /**
     * Back does not leave directly. The user must confirm through the snackbar action, the same
     * way as with fab_login.
     */
    @Override
    public void onBackPressed() {
        Snackbar.make(findViewById(R.id.fab_login).getRootView(), "Exit from app?", Snackbar.LENGTH_LONG)
                .setAction("Press Yes", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).show();

    }
}
