/*
 * Shows the wares list hosted in fragment_wares, with the logged-in user's name in the header. The
 * fragment reports record counts through setStatusText, which writes them into viewRecCount. After
 * any sync finishes, the list is queried again.
 */
package ua.quarara.mobiletrade;

import android.os.Bundle;
import android.widget.TextView;

import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;

public class WaresActivity extends IBSFragmentActivity implements SyncDialogFragment.OnSyncCompletedListener {

	private TextView viewRecCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the VIEW show mode is offered for this screen.
		initActivity(R.layout.activity_wares, 0, true, new IBSFragmentActivity.ShowMode[] { IBSFragmentActivity.ShowMode.VIEW });

		viewRecCount = (TextView)findViewById(R.id.viewRecCount);
		TextView lblEmpName = (TextView)findViewById(R.id.lblEmpName);
		lblEmpName.setText(App.getLoggedInUser().EmpName);
	}

	
	@Override
	public void setStatusText(String text) {
		viewRecCount.setText(text);
	}

	
	/* Реализация обработчиков внешних событий
	 * ************************************************************* */
	@Override
	public void onSyncCompleted(App.SyncMode mode, boolean success) {
		IBSFragment fragment = (IBSFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_wares);
		// Requeries on every completion, whatever the mode or the success flag. The fragment in
		// fragment_wares must be an IBSFragment for this cast to work.
		fragment.requery();
	}

}
