/*
 * Screen opened once the one-time code is accepted; it declares nothing beyond AppCompatActivity.
 */
package in.seldeto.app.dhanvarsha;

import android.support.v7.app.AppCompatActivity;

public class DashboardActivity extends AppCompatActivity {
}
