/*
 * Shows the activity_client_visits layout and adds nothing beyond a plain Activity.
 */
package ua.quarara.mobiletrade;

import android.app.Activity;
import android.os.Bundle;

public class ClientVisitsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_visits);
	}
}
