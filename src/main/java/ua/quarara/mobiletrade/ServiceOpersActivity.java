/*
 * Screen of service operations. Close finishes the screen and the test button opens TestActivity.
 * Any other button first asks for confirmation, quoting the button's own text, and on Yes runs the
 * database operation matching that button. The pressed button reaches the dialog as its data
 * argument, and the listener dispatches on that button's id.
 */
package ua.quarara.mobiletrade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.MessageDialog;
import ua.quarara.mobiletrade.db.AppDB;

public class ServiceOpersActivity extends IBSFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity(R.layout.activity_service_opers, 0, false, null);
	}

	public void onClick(final View view) {
		switch(view.getId()) {
			case R.id.btnClose:
				finish();
				break;
			case R.id.btnTestActivity:
				startActivity(new Intent(getBaseContext(), TestActivity.class));
				break;
			default:
				// Every button other than close and test lands here; an id with no inner case
				// still shows the dialog but does nothing on Yes.
				final MessageDialog dlg = IBS.buildMessageDialog(
					MessageDialog.DIALOG_TYPE.WARNING,
					null,
					String.format("\nПодтвердите выполнение следующей операции:\n\n%1$s\n", ((Button) view).getText()),
					new MessageDialog.BUTTON[]{MessageDialog.BUTTON.YES, MessageDialog.BUTTON.NO},
					new MessageDialog.OnButtonClickListener() {

						@Override
						public void onClick(MessageDialog fragment, int whichButton, Object data) {
							if (whichButton == Dialog.BUTTON_POSITIVE) {
								// This is the view passed as the last argument when the dialog was
								// built.
								Button button = (Button) data;
								final App.EmpInfo loggedInUser = App.getLoggedInUser();

								switch (button.getId()) {
									case R.id.btnClearEmpOrders:
										// Only the logged-in manager's orders are deleted; without
										// a login, an error is shown and nothing is deleted.
										if (loggedInUser != null) {
											AppDB.getInstance().execSQL("delete from docOrder where ManagerID = ?",
												new Object[]{loggedInUser.EmpID});
										} else {
											IBS.errorToast(fragment.getActivity(), "Вход системы не выполнен. Операция невозможна.");
										}
										break;
									case R.id.btnClearPayments:
										// Removes every payment record, whatever its manager.
										AppDB.getInstance().execSQL("delete from docCashRec");
										break;
									case R.id.btnClearDB:
										AppDB.getInstance().clearData();
										break;
								}
							}
						}
					}, view);

				dlg.showForActivity(this);
				break;
		}
	}

}
