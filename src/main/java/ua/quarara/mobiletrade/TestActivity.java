/*
 * A manual test screen for the shared UI helpers. A spinner is filled from refReckTypes in the app
 * database, and a listener logs every selection event. Button clicks go through onClick, which
 * picks an action by view id. The actions show the message dialog types with different button
 * sets, show toasts, report a caught exception, throw an uncaught one, open TestActivity2 and
 * change the spinner selection with and without events. onStart and onStop open and close a
 * BugReporter session around the visible lifetime.
 */
package ua.quarara.mobiletrade;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSSpinner;
import ua.quarara.common.MessageDialog;
import ua.quarara.compat.IBSSimpleCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

public class TestActivity extends FragmentActivity {

	IBSSpinner spinner1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IBS.BugReporter.onInit(this);
		setContentView(R.layout.activity_test);
		
		spinner1 = (IBSSpinner)findViewById(R.id.spinner1);
		// Sorting by ReckTypeName gives the spinner an alphabetical order. The _id column supplies
		// the ids that the listener logs and that setSelectionById matches.
		Cursor refReckTypes = AppDB.getInstance().managedRawQuery("select _id, ReckTypeName from refReckTypes order by ReckTypeName", null, this);
		// The ReckTypeName column is mapped to the text1 view of each spinner row.
		IBSSimpleCursorAdapter refReckTypeAdapter = AppDB.newSimpleCursorAdapter(this, R.layout.spinner_item_simple_docattr, refReckTypes, new String[] { "ReckTypeName" }, new int[] { R.id.text1 });
		spinner1.setAdapter(refReckTypeAdapter);
		// Обработчик событий элемента управления спиннер.
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				IBS.logDebugMessage(getClass().getSimpleName() + ".spinner1.onItemSelected: position = " + String.valueOf(position) + ", id = " + String.valueOf(id));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				IBS.logDebugMessage(getClass().getSimpleName() + ".spinner1.onNothingSelected");
			}
		});
		
	}
	
	/**
	 * Handles clicks from the test buttons. Ids not listed fall through to default and do nothing.
	 */
	public void onClick(View view) {
		
		// One listener is shared by every message dialog below, and each button code shows its own
		// toast. Codes other than negative, neutral and positive are ignored.
		MessageDialog.OnButtonClickListener onButtonClick = new MessageDialog.OnButtonClickListener() {
			@Override
			public void onClick(MessageDialog fragment, int whichButton, Object data) {
				switch (whichButton) {
				case DialogInterface.BUTTON_NEGATIVE:
					IBS.showToast(TestActivity.this, null, "Negative button click", IBS.TOAST_FLAG_SHORT_DURATION);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					IBS.showToast(TestActivity.this, null, "Neutral button click", IBS.TOAST_FLAG_SHORT_DURATION);
					break;
				case DialogInterface.BUTTON_POSITIVE:
					IBS.showToast(TestActivity.this, null, "Positive button click", IBS.TOAST_FLAG_SHORT_DURATION);
					break;

				default:
					break;
				}
			}
		};
		
		switch (view.getId()) {
		case R.id.btnMsgInfo: {
			IBS.messageDialog(this, MessageDialog.DIALOG_TYPE.INFORMATION, "Примите к сведению некоторую информацию.", MessageDialog.BUTTONS.OK, onButtonClick);
			break;
		}
		case R.id.btnMsgWarn: {
			IBS.messageDialog(this, MessageDialog.DIALOG_TYPE.WARNING, "Будьте осторожны и осмотрительны.", MessageDialog.BUTTONS.NEXT_CANCEL, onButtonClick);
			break;
		}
		case R.id.btnMsgError: {
			IBS.messageDialog(this, MessageDialog.DIALOG_TYPE.ERROR, "Ошибка при выполнении неизвестной команды.", MessageDialog.BUTTONS.YES_NO_CANCEL, onButtonClick);
			break;
		}
		case R.id.btnQuestion: {
			IBS.messageDialog(this, MessageDialog.DIALOG_TYPE.QUESTION, "Вы уверены, что хотите удалить всё?", MessageDialog.BUTTONS.YES_NO, onButtonClick);
			break;
		}
		case R.id.btnNoButtons: {
			IBS.messageDialog(this, MessageDialog.DIALOG_TYPE.INFORMATION, "Какое-то статусное сообщение.", null, onButtonClick);
			break;
		}
		case R.id.btnToastInfo: {
			IBS.infoToast(this, "Простое сообщение. Не обращайте внимания.", IBS.TOAST_FLAG_SHORT_DURATION);
			break;
		}
		case R.id.btnToastWarning: {
			IBS.warningToast(this, "Внимание! Ваши данные могут быть удалены!");
			break;
		}
		case R.id.btnToastError: {
			IBS.errorToast(this, "Некорректно заданы входные данные или нарушена стандартная последовательность команд.", IBS.TOAST_FLAG_LONG_DURATION);
			break;
		}
		
		case R.id.btnError1: {
			// The exception is thrown and caught locally, so it goes to the bug reporter and is
			// shown as an error toast while the activity keeps running.
			try {
				throw new RuntimeException("This is manageable exception. Do no warry.");
			}
			catch (RuntimeException  e) {
				IBS.BugReporter.submitExceptionReport(e, this);
				IBS.errorToast(this, e.getMessage());
			}
			break;
		}
		
		case R.id.btnCrash: {
			// This exception is not caught and leaves onClick. Since throw ends the case, no break
			// follows it.
			throw new RuntimeException("Application crashed! Do something already.");
		}
		
		case R.id.btnShowTestActivity2: {
			startActivity(new Intent(getBaseContext(), TestActivity2.class));
			break;
		}

		case R.id.btnSelectItem: {
			// The ids 1 and 4 used here and below are _id values from refReckTypes, not spinner
			// positions.
			spinner1.setSelectionById(1L);
			break;
		}

		case R.id.btnClearSelection: {
			spinner1.clearSelection();
			break;
		}

		case R.id.btnSelectItemWithNoEvent: {
			spinner1.setSelectionByIdWithoutEvent(4L);
			break;
		}

		case R.id.btnClearSelectionWithNoEvent: {
			spinner1.clearSelectionWithoutEvent();
			break;
		}

		default:
			break;
		}
		
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with onStopSession in onStop, so each start of the activity opens exactly one
		// reporting session.
		IBS.BugReporter.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		IBS.BugReporter.onStopSession(this);
	}

}
