/*
 * Shows the client list in view or select mode by hosting ClientsFragment and reacting to its
 * taps. In select mode a tapped client's row id, PartnerID and PartnerUnitID go back to the
 * calling activity as the result and the screen closes. Otherwise the same ids open
 * ClientPropsActivity in view mode. The fragment pushes the debt total into the footer through
 * setStatusDebt, and a finished sync makes the fragment requery.
 */
package ua.quarara.mobiletrade;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;

public class ClientsActivity extends IBSFragmentActivity implements
		SyncDialogFragment.OnSyncCompletedListener
{
	private TextView viewRecCount;
	private TextView viewDebtTotal;
	private ClientsFragment clientsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout and the two allowed modes, VIEW and SELECT, are passed here, and the view
		// lookups below come after this call.
		initActivity(R.layout.activity_clients, 0, true, new ShowMode[] { ShowMode.VIEW, ShowMode.SELECT });
		
		viewRecCount = (TextView) findViewById(R.id.viewRecCount);
		viewDebtTotal = (TextView) findViewById(R.id.viewDebtTotal);
		((TextView) findViewById(R.id.lblEmpName)).setText(App.getLoggedInUser().EmpName);
		// The title changes only in select mode, and only when an action bar exists.
		if (getShowMode() == ShowMode.SELECT && actionBar != null) actionBar.setTitle(R.string.title_activity_clients_select);
		
		clientsFragment = (ClientsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_clients);
		// This listener replaces the fragment's list click handling, so it decides what a tap
		// means in each mode.
		clientsFragment.setOnClientClickListener(new ClientsFragment.OnClientClickListener()
		{
			@Override
			public void OnClientClick(long _id, int partnerID, int partnerUnitID)
			{
				// возвращаем идентификаторы выбранного клиента вызывающей активности (SELECT)
				// или открываем карточку клиента
				if (getShowMode() == ShowMode.SELECT)
				{
					// The extra keys match the ones the detail screen receives below, so callers
					// read "_id", "PartnerID" and "PartnerUnitID".
					Intent intent = new Intent();
					intent.putExtra("_id", _id);
					intent.putExtra("PartnerID", partnerID);
					intent.putExtra("PartnerUnitID", partnerUnitID);
					ClientsActivity.this.setResult(RESULT_OK, intent);
					ClientsActivity.this.finish();
				}
				else
				{
					Intent intent = new Intent(ClientsActivity.this, ClientPropsActivity.class);
					intent.putExtra(IBS.ARGUMENT_SHOW_MODE, ShowMode.VIEW);
					intent.putExtra("_id", _id);
					intent.putExtra("PartnerID", partnerID);
					intent.putExtra("PartnerUnitID", partnerUnitID);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void setStatusText(String text)
	{
		viewRecCount.setText(text);
	}
	
	/**
	 * Called from ClientsFragment.onQueryStateChanged with the debt total already formatted.
	 */
	public void setStatusDebt(String text)
	{
		viewDebtTotal.setText(text);
	}
	
	@Override
	public void onSyncCompleted(App.SyncMode mode, boolean success)
	{
		IBS.logDebugMessage(this.getClass().getSimpleName() + ": onSyncCompleted.");
		// This looks up the same fragment as clientsFragment by its id, and requery reloads the
		// list so synced data shows up.
		IBSFragment fragment = (IBSFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_clients);
		fragment.requery();
	}
}
