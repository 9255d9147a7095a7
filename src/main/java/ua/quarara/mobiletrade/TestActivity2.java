/*
 * Opens an activity whose only content is the activity_test_activity2 layout, with no behaviour of
 * its own.
 */
package ua.quarara.mobiletrade;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_activity2);
	}
}
