/*
 * Runs a multi-page synchronization dialog. The user picks a sync mode on a parameters page,
 * watches a background SyncDataTask on a progress page, and reads a summary, error text and stack
 * trace on a results page. The fragment registers itself as the task's progress and completion
 * listener, so task callbacks drive page switches and label updates. The running task and the
 * abort-confirmation dialog survive activity recreation through the owner activity's retained-data
 * mechanism. The current page, last progress and final results are saved to the instance-state
 * bundle and replayed into the views when the dialog is rebuilt.
 */
package ua.quarara.mobiletrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Locale;

import ua.quarara.common.IBS;
import ua.quarara.common.MessageDialog;
import ua.quarara.common.RetainableFragment;
import ua.quarara.common.RetainableFragmentOwner;
import ua.quarara.mobiletrade.db.AppDB;
import ua.quarara.mobiletrade.db.SyncDataTask;

/**
 * Acts as its own listener for task progress and completion, so the task talks to whichever
 * fragment instance last re-registered itself after recreation.
 */
public class SyncDialogFragment extends DialogFragment implements RetainableFragment,
                                                                  SyncDataTask.OnProgressUpdateSyncDataTaskListener,
                                                                  SyncDataTask.OnPostExecuteSyncDataTaskListener {
    /**
     * Key under which the owner activity stores and returns this fragment's RetainedData, and
     * presumably the tag the dialog is shown with.
     */
    public static final String DIALOG_FRAGMENT_TAG = "SyncDialog";

    /**
     * Optional callback on the hosting activity, fired when the user confirms the results page
     * with OK.
     */
    public interface OnSyncCompletedListener {
        public void onSyncCompleted(App.SyncMode syncMode, boolean success);
    }

    /**
     * The ordinals double as ViewFlipper child indexes in setCurrentPage, so the enum order must
     * match the order of the three pages in the dlg_sync layout.
     */
    enum SYNC_DIALOG_PAGE { PARAMS, PROGRESS, RESULTS }

    /**
     * Indexed by the SyncStage ordinal. Entry 0 holds 0 rather than a string resource, so only
     * stages with ordinals 1 to 6 map to a stage name.
     */
    private static final int[] syncStageDescriptions = {
          0
        , R.string.sync_stage_init
        , R.string.sync_stage_upload_orders
        , R.string.sync_stage_upload_payments
        , R.string.sync_stage_download_refs
        , R.string.sync_stage_download_docs
        , R.string.sync_stage_download_rems
    };

    //Dialog page views
    private ViewFlipper viewFlipper;
    /**
     * Shared footer buttons whose action depends on currentPage, not on the page they sit under.
     */
    private Button btnNext, btnCancel;
    private View divider;

    //PROGRESS page
    private TextView lblStageNo;
    private TextView lblStageName;
    private TextView lblStageItem;
    private ProgressBar progressBar;
    private TextView lblItemProgress;
    private TextView lblCancel;

    //RESULTS page
    private TextView  lblSummary, lblMessage;
    private Button    btnDetails, btnSendReport;
    private TextView  lblProgress, lblDetails;
    private View      grpDetails;

    //Dialog state
    private SYNC_DIALOG_PAGE currentPage = SYNC_DIALOG_PAGE.PARAMS;
    /**
     * Snapshot of what the progress page currently shows. It lets onProgressUpdateSyncDataTask
     * skip unchanged fields, and it is the progress written to the bundle on save.
     */
    private final SyncDataTask.SyncDataTaskProgress lastProgress = new SyncDataTask.SyncDataTaskProgress();

    /**
     * Non-null only while a task runs. It is set when OK on the parameters page starts a task and
     * cleared in onPostExecuteSyncDataTask.
     */
    private SyncDataTask                 syncDataTask;
    /**
     * Outcome of the finished task, kept so onSaveInstanceState can persist it and the
     * results-page OK can report success and mode to the activity.
     */
    private SyncDataTask.SyncDataTaskResults task_results;
    private boolean                      result_isCancelled;
    private float                        result_timeElapsedSeconds;

    /**
     * Abort question shown by the cancel button on the progress page. It is set to null once an
     * abort succeeds or the task finishes, after which the cancel button does nothing.
     */
    private MessageDialog cancelDlg = null;

    private final Handler  handler = new Handler();
    /**
     * Toggles the cancel label every 500 ms and reposts itself. Only removeCallbacks in
     * onPostExecuteSyncDataTask or onDestroy stops it, and each direct call to run() starts one
     * more chain.
     */
    private final Runnable lblCancel_flasher = new Runnable() {
        @Override
        public void run() {
            lblCancel.setVisibility( lblCancel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE );
            handler.postDelayed( lblCancel_flasher, 500 );
        }
    };

    /**
     * Bundle keys for the instance state. The LASTPROGRESS value is passed to
     * saveToBundle/loadFromBundle rather than used as a key directly.
     */
    private final String STATE_CURRENTPAGE   = "CURRENTPAGE";
    private final String STATE_LASTPROGRESS  = "LASTPROGRESS_";
    private final String STATE_HASTASKRESULTS= "HAS_TASK_RESULTS";
    private final String STATE_TASKRESULTS   = "TASK_RESULTS";
    private final String STATE_RESULTISCANCEL= "RESULT_ISCANCELLED";
    private final String STATE_RESULTTIME    = "RESULT_TIMEELAPSED";

    /**
     * Objects that cannot go into a Bundle. getFragmentRetainedData hands them to the owner
     * activity, and onCreateDialog takes them back after recreation.
     */
    class RetainedData {
        SyncDataTask  syncDataTask;
        MessageDialog cancelDlg;
    }

    /**
     * Fragments need a public no-argument constructor because the framework re-instantiates them
     * reflectively on recreation.
     */
    public SyncDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final Resources resources = activity.getResources();

        AlertDialog.Builder adb = new AlertDialog.Builder( activity);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog hosts the view through setView below.
        final LinearLayout dialogBody = (LinearLayout) layoutInflater.inflate(R.layout.dlg_sync, null);

        viewFlipper =     (ViewFlipper)  dialogBody.findViewById(R.id.viewFlipper);
        btnNext =         (Button)       dialogBody.findViewById(R.id.btnNext);
        btnCancel =       (Button)       dialogBody.findViewById(R.id.btnCancel);
        divider =                        dialogBody.findViewById(R.id.divider);

        //PARAMS page
        final TextView        lblInfoText =     (TextView)      dialogBody.findViewById(R.id.lblInfoText);
        final RadioGroup      grpButtons =      (RadioGroup)    dialogBody.findViewById(R.id.grpButtons);
        final RadioButton     rbSyncEmps =      (RadioButton)   dialogBody.findViewById(R.id.rbSyncEmps);
        final RadioButton     rbSyncRefs =      (RadioButton)   dialogBody.findViewById(R.id.rbSyncRefs);
        final RadioButton     rbSyncNewDocs =   (RadioButton)   dialogBody.findViewById(R.id.rbSyncNewDocs);
        final RadioButton     rbSyncAllDocs =   (RadioButton)   dialogBody.findViewById(R.id.rbSyncAllDocs);
        final RadioButton     rbSyncAll =       (RadioButton)   dialogBody.findViewById(R.id.rbSyncAll);
        final CheckBox        cbShowAllModes =  (CheckBox)      dialogBody.findViewById(R.id.cbShowAllModes);
        final CheckBox        cbSkipPricesRems= (CheckBox)      dialogBody.findViewById(R.id.cbSkipPricesRems);

        // Picking any mode other than employees while logged out shows an error toast and
        // re-checks the employees button. That re-check re-enters this listener with the employees
        // id, so it does not loop. The skip-prices box is shown only when all modes are revealed
        // and is enabled only for the new-documents mode.
        grpButtons.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                if ( !App.isLoggedIn() && checkedId != R.id.rbSyncEmps ) {
                    IBS.errorToast(activity, "Для данного режима необходимо войти в систему.");
                    grpButtons.check( R.id.rbSyncEmps );
                }
                btnNext.setEnabled(true);
                cbSkipPricesRems.setVisibility(cbShowAllModes.isChecked() ? View.VISIBLE : View.GONE);
                cbSkipPricesRems.setEnabled(checkedId==R.id.rbSyncNewDocs);
            }
        });

        // Four cases pick the default mode and hide modes that do not fit. Logged out, only
        // employees can sync. Logged in with no global params stored, full sync is the default and
        // partial modes are removed. Logged in with no orders for this employee, all-documents is
        // the default. Otherwise new documents is the default.
        final App.EmpInfo loggedInUser = App.getLoggedInUser();
        if ( loggedInUser == null ) {
            grpButtons.check( R.id.rbSyncEmps );
            rbSyncRefs.setEnabled(false);    rbSyncRefs.setVisibility(View.GONE);
            rbSyncNewDocs.setEnabled(false); rbSyncNewDocs.setVisibility(View.GONE);
            rbSyncAllDocs.setEnabled(false); rbSyncAllDocs.setVisibility(View.GONE);
            rbSyncAll.setEnabled(false);     rbSyncAll.setVisibility(View.GONE);
            lblInfoText.setText("Вход в систему не выполнен. Доступно только получение списка сотрудников.");
            lblInfoText.setVisibility(View.VISIBLE);
        } else if ( AppDB.getInstance().getRefGlobalParams() == null ) {
            grpButtons.check( R.id.rbSyncAll );
            rbSyncRefs.setEnabled(false);    rbSyncRefs.setVisibility(View.GONE);
            rbSyncNewDocs.setEnabled(false); rbSyncNewDocs.setVisibility(View.GONE);
            rbSyncAllDocs.setEnabled(false); rbSyncAllDocs.setVisibility(View.GONE);
            lblInfoText.setText("Полная синхронизация ещё ни разу не выполнялась. Отдельная синхронизация справочников или документов недоступна.");
            lblInfoText.setVisibility(View.VISIBLE);
        } else if ( AppDB.getInstance().getManagerOrderCount( loggedInUser.EmpID ) == 0 ) {
            grpButtons.check( R.id.rbSyncAllDocs );
            rbSyncEmps.setVisibility(View.GONE);
            rbSyncAll.setVisibility(View.GONE);
            lblInfoText.setText("Ваши заказы на этом устройстве отсутствуют. Возможно, вы используете это приложение здесь в первый раз. Рекомендуется синхронизация всех документов.");
            lblInfoText.setVisibility(View.VISIBLE);
        } else {
            // The default selection and hidden extras are applied only on first creation. After
            // recreation the restored radio state is kept and onShowAllChecked recomputes
            // visibility below.
            if ( savedInstanceState == null ) {
                grpButtons.check( R.id.rbSyncNewDocs );
                rbSyncEmps.setVisibility(View.GONE);
                rbSyncAllDocs.setVisibility(View.GONE);
                rbSyncAll.setVisibility(View.GONE);
            }
            lblInfoText.setVisibility(View.GONE);
        }

        // Reveals or hides the extra modes hidden by the matching case above. When hiding, if the
        // checked button is now invisible or none is checked, it falls back to that case's default
        // mode so a hidden mode cannot stay selected.
        final CompoundButton.OnCheckedChangeListener onShowAllChecked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton  buttonView, boolean isChecked) {
                final int newVisibility = isChecked ? View.VISIBLE : View.GONE;
                final int checkedId = grpButtons.getCheckedRadioButtonId();
                RadioButton prevCheckedButton = (checkedId != 0)
                                              ? (RadioButton)dialogBody.findViewById(checkedId)
                                              : null;
                final App.EmpInfo loggedInUser = App.getLoggedInUser();
                if ( loggedInUser == null ) {
                    rbSyncRefs.setVisibility( newVisibility );
                    rbSyncNewDocs.setVisibility( newVisibility );
                    rbSyncAllDocs.setVisibility( newVisibility );
                    rbSyncAll.setVisibility( newVisibility );
                } else if ( AppDB.getInstance().getRefGlobalParams() == null ) {
                    rbSyncRefs.setVisibility( newVisibility );
                    rbSyncNewDocs.setVisibility( newVisibility );
                    rbSyncAllDocs.setVisibility( newVisibility );
                } else if ( AppDB.getInstance().getManagerOrderCount( loggedInUser.EmpID ) == 0 ) {
                    rbSyncEmps.setVisibility( newVisibility );
                    rbSyncAll.setVisibility( newVisibility );
                    if ( prevCheckedButton == null || prevCheckedButton.getVisibility() != View.VISIBLE  ) {
                        grpButtons.check( R.id.rbSyncAllDocs );
                    }
                } else {
                    rbSyncEmps.setVisibility( newVisibility );
                    rbSyncAllDocs.setVisibility( newVisibility );
                    rbSyncAll.setVisibility( newVisibility );
                    if ( prevCheckedButton == null || prevCheckedButton.getVisibility() != View.VISIBLE  ) {
                        grpButtons.check( R.id.rbSyncNewDocs );
                    }
                }
                cbSkipPricesRems.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                cbSkipPricesRems.setEnabled(checkedId==R.id.rbSyncNewDocs);
            }
        };
        cbShowAllModes.setOnCheckedChangeListener(onShowAllChecked);
        if ( savedInstanceState != null ) {
            // Replays the listener with the restored checkbox state, because the restored check
            // does not fire it and visibility would otherwise match the fresh-start defaults.
            onShowAllChecked.onCheckedChanged(cbShowAllModes, cbShowAllModes.isChecked());
        } else {
            cbSkipPricesRems.setVisibility(View.GONE);
        }

        //PROGRESS page
        final View              dlg_sync_progress = dialogBody.findViewById(R.id.dlg_sync_progress);
        lblStageNo =            (TextView)      dlg_sync_progress.findViewById(R.id.lblStageNo);
        lblStageName =          (TextView)      dlg_sync_progress.findViewById(R.id.lblStageName);
        lblStageItem =          (TextView)      dlg_sync_progress.findViewById(R.id.lblStageItem);
        progressBar =           (ProgressBar)   dlg_sync_progress.findViewById(R.id.progressBar);
        lblItemProgress =       (TextView)      dlg_sync_progress.findViewById(R.id.lblItemProgress);
        lblCancel =             (TextView)      dlg_sync_progress.findViewById(R.id.lblCancel);

        // Handles the abort confirmation. AsyncTask.cancel returns false if the task already
        // finished or was cancelled, and only a successful cancel disables the cancel button,
        // starts the flashing label and drops cancelDlg so further clicks do nothing. It reads
        // syncDataTask directly, so it relies on being called only while a task runs.
        final MessageDialog.OnButtonClickListener btnCancelSyncClick = new MessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(MessageDialog dialog, int buttonCode, Object dialogTag) {
                if ( buttonCode == DialogInterface.BUTTON_POSITIVE ) {
                    if ( syncDataTask.cancel( true ) ) {
                        btnCancel.setEnabled(false);
                        lblCancel_flasher.run();
                        cancelDlg = null;
                    }
                }
            }
        };

        //RESULTS page
        final View            dlg_sync_result =   dialogBody.findViewById(R.id.dlg_sync_result);
        lblSummary =          (TextView)    dlg_sync_result.findViewById(R.id.lblSummary);
        lblMessage =          (TextView)    dlg_sync_result.findViewById(R.id.lblMessage);
        btnDetails =          (Button)      dlg_sync_result.findViewById(R.id.btnDetails);
        btnSendReport =       (Button)      dlg_sync_result.findViewById(R.id.btnSendReport);
        lblProgress =         (TextView)    dlg_sync_result.findViewById(R.id.lblProgress);
        lblDetails =          (TextView)    dlg_sync_result.findViewById(R.id.lblDetails);
        grpDetails =                        dlg_sync_result.findViewById(R.id.grpDetails);

        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch ( currentPage ) {
                    case PARAMS:
                        // Guards against starting a second task on top of one that is already
                        // running.
                        if ( syncDataTask != null ) throw new RuntimeException( getClass().getSimpleName() + ".btnNext.OnClickListener: syncDataTask is not null!" );

                        SyncDataTask.SyncParams syncParams;
                        switch ( grpButtons.getCheckedRadioButtonId() ) {
                            case R.id.rbSyncEmps:     syncParams = new SyncDataTask.SyncParams(App.SyncMode.SYNC_EMPS);
                                                      break;
                            case R.id.rbSyncRefs:     syncParams = new SyncDataTask.SyncParams(App.SyncMode.SYNC_REFS);
                                                      break;
                            // The fast variant is chosen only when the skip-prices box is both
                            // visible and checked, so a box left checked while hidden has no
                            // effect.
                            case R.id.rbSyncNewDocs:  App.SyncMode syncMode = (cbSkipPricesRems.getVisibility() == View.VISIBLE && cbSkipPricesRems.isChecked()) ?
                                                                  App.SyncMode.SYNC_NEW_DOCS_FAST :
                                                                  App.SyncMode.SYNC_NEW_DOCS;
                                                      syncParams = new SyncDataTask.SyncParams(syncMode);
                                                      break;
                            case R.id.rbSyncAllDocs:  syncParams = new SyncDataTask.SyncParams(App.SyncMode.SYNC_ALL_DOCS);
                                                      break;
                            case R.id.rbSyncAll:      syncParams = new SyncDataTask.SyncParams(App.SyncMode.SYNC_ALL);
                                                      break;
                            default:
                                throw new RuntimeException( SyncDialogFragment.this.getClass().getSimpleName() + ".btnNext.onClick: unknown selection in grpButtons button group.");
                        }

                        // Switching to PROGRESS first also makes the dialog non-cancelable before
                        // the task can report anything.
                        setCurrentPage( SYNC_DIALOG_PAGE.PROGRESS );
                        syncDataTask = new SyncDataTask();
                        syncDataTask.setOnPostExecuteSyncDataTaskListener( SyncDialogFragment.this );
                        syncDataTask.setOnProgressUpdate( SyncDialogFragment.this );
                        syncDataTask.execute( syncParams );
                        break;

                    case PROGRESS:
                        //Nothing to do here...
                        break;

                    case RESULTS:
                        //Close the dialog...
                        dismiss();

                        //...notify owner if any...
                        assert( task_results != null );
                        // Reports success only when there is no error and the user did not cancel.
                        // For example, a cancelled run with results reports its syncMode with
                        // false. Without results, the mode is null.
                        if ( getActivity() instanceof OnSyncCompletedListener ) {
                            ((OnSyncCompletedListener)getActivity()).onSyncCompleted(
                                        (task_results != null ? task_results.syncMode : null),
                                        ((task_results == null || task_results.error == null) && !result_isCancelled)
                                    );
                        }
                        break;
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch ( currentPage ) {
                    case PARAMS:
                        dismiss();
                        break;
                    case PROGRESS:
                        // cancelDlg is null after an accepted abort, so repeated clicks during
                        // cancellation show nothing.
                        if ( cancelDlg != null ) {
                            cancelDlg.showForActivity( getActivity() );
                        }
                        break;
                    case RESULTS:
                        //Nothing to do here...
                        break;
                }
            }
        });

        btnCancel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean r = true;
                switch ( currentPage ) {
                    case PARAMS:
                        dismiss();
                        break;
                    case PROGRESS:
                        // A long press aborts at once, skipping the question by feeding a positive
                        // answer straight into the same handler. The dialog argument is null
                        // because the handler ignores it.
                        btnCancelSyncClick.onClick(null, DialogInterface.BUTTON_POSITIVE, null);
                        break;
                    case RESULTS:
                    default:
                        r = false;
                        break;
                }
                return r;
            }
        });

        // Back or outside touches close the dialog only on the parameters page. The other pages
        // call setCancelable(false) anyway.
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                switch ( currentPage ) {
                    case PARAMS:
                        dismiss();
                        break;
                    case PROGRESS:
                    case RESULTS:
                    default:
                        //Nothing to do here...
                        break;
                }
            }
        });

        adb.setView( dialogBody ).setInverseBackgroundForced(true);

        // On recreation the page is restored first, then the saved progress or results are
        // replayed through the normal callbacks so the views are filled exactly as before. The
        // task reference is restored afterwards from retained data, which requires the activity to
        // implement RetainableFragmentOwner.
        if ( savedInstanceState != null ) {
            setCurrentPage( (SYNC_DIALOG_PAGE)savedInstanceState.getSerializable( STATE_CURRENTPAGE ) );

            SyncDataTask.SyncDataTaskProgress progress = new SyncDataTask.SyncDataTaskProgress();
            switch ( currentPage ) {
                case PARAMS:
                    break;
                case PROGRESS:
                    progress.loadFromBundle( savedInstanceState, STATE_LASTPROGRESS );
                    onProgressUpdateSyncDataTask( progress );
                    break;
                case RESULTS:
                    task_results = savedInstanceState.getBoolean( STATE_HASTASKRESULTS )
                                 ? new SyncDataTask.SyncDataTaskResults( savedInstanceState, STATE_TASKRESULTS )
                                 : null;
                    result_isCancelled = savedInstanceState.getBoolean( STATE_RESULTISCANCEL );
                    result_timeElapsedSeconds = savedInstanceState.getFloat( STATE_RESULTTIME );
                    progress.loadFromBundle( savedInstanceState, STATE_LASTPROGRESS );
                    onPostExecuteSyncDataTask( null, task_results, result_isCancelled, result_timeElapsedSeconds, progress );
                    break;
            }

            final RetainedData retainedData = (RetainedData)((RetainableFragmentOwner)getActivity()).getRetainedDataForFragment(DIALOG_FRAGMENT_TAG);
            syncDataTask  =   (retainedData != null ? retainedData.syncDataTask : null);
            // The surviving task is re-pointed at this new instance so its later callbacks update
            // the new views rather than the destroyed ones.
            if ( syncDataTask != null ) {
                syncDataTask.setOnProgressUpdate( this );
                syncDataTask.setOnPostExecuteSyncDataTaskListener( this );
                // For a task already cancelled, this restores the cancelling look and clears the
                // retained dialog so the line below leaves cancelDlg null.
                if ( syncDataTask.isCancelled() ) {
                    btnCancel.setEnabled(false);
                    lblCancel_flasher.run();
                    retainedData.cancelDlg = null;
                }
            }
            cancelDlg =       (retainedData != null ? retainedData.cancelDlg : null);
            if ( cancelDlg != null ) {
                cancelDlg.setOnButtonClick( btnCancelSyncClick );
            }
        } else {
            // A fresh abort question is built only on first creation. After recreation the
            // retained one is reused and its click handler rebound to this instance.
            cancelDlg = IBS.buildMessageDialog( MessageDialog.DIALOG_TYPE.QUESTION, activity.getResources().getString(R.string.app_name),
                    resources.getString(R.string.s_abort_sync_question), MessageDialog.BUTTONS.YES_NO, btnCancelSyncClick, null );
        }

        return adb.create();
    }

    /**
     * Does nothing when the page is unchanged. A restored PARAMS page therefore keeps the layout's
     * default button states, since currentPage starts as PARAMS.
     */
    private void setCurrentPage(SYNC_DIALOG_PAGE newPage) {
        if ( currentPage != newPage ) {
            viewFlipper.setDisplayedChild( newPage.ordinal() );
            currentPage = newPage;
            switch ( newPage ) {
                case PARAMS:
                    btnCancel.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    btnNext.setText(R.string.btn_continue);
                    setCancelable(true);
                    break;
                case PROGRESS:
                    btnCancel.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    btnNext.setText(R.string.btn_ok);
                    setCancelable(false);
                    break;
                case RESULTS:
                    btnCancel.setVisibility(View.GONE);
                    btnNext.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                    btnNext.setText(R.string.btn_ok);
                    setCancelable(false);
                    break;
            }
        }
    }

    @Override
    public void onProgressUpdateSyncDataTask(SyncDataTask.SyncDataTaskProgress progress) {
        final Resources resources = getActivity().getResources();

        //1. Stage & items count
        boolean bItemChanged = false;
        if ( lastProgress.syncStage != progress.syncStage ) {
            bItemChanged = true;
            lastProgress.syncStage = progress.syncStage;
            lastProgress.stageItemCount = progress.stageItemCount;
            lblStageNo.setText( String.format( resources.getString(R.string.lbl_sync_stage), progress.syncStage.ordinal() ) );
            lblStageName.setText( syncStageDescriptions[progress.syncStage.ordinal()] );
        }

        //2. Stage item index
        if ( lastProgress.stageItemIndex != progress.stageItemIndex || bItemChanged ) {
            lastProgress.stageItemIndex = progress.stageItemIndex;
            lastProgress.stageItemName = progress.stageItemName;
            // Only the references stage shows the item as a formatted index/count/table line.
            // Other stages show the item name alone.
            final String sProgressDescription = (progress.syncStage == SyncDataTask.SyncStage.SYNC_STAGE_REFS)
                                              ? String.format( Locale.getDefault(),
                                                               resources.getString(R.string.lbl_sync_stageitem_table),
                                                               progress.stageItemIndex, progress.stageItemCount,
                                                               progress.stageItemName
                                                             )
                                              : progress.stageItemName;
            lblStageItem.setText( sProgressDescription );

            // A negative record number means the item has no record progress, so the bar and
            // counter are hidden.
            if ( progress.stageItemRecNo < 0 ) {
                progressBar.setVisibility(View.GONE);
                lblItemProgress.setVisibility(View.GONE);
            } else {
                // A record number above the known count switches to an indeterminate bar. For
                // example, recNo 5 of 100 shows a bar at 5 of 100, while recNo 120 of 100 shows an
                // indeterminate bar.
                if ( progress.stageItemRecNo <= progress.stageItemRecordCount ) {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax( progress.stageItemRecordCount );
                    progressBar.setProgress( progress.stageItemRecNo );
                } else {
                    progressBar.setIndeterminate(true);
                }

                // With a count of zero or less, the short format showing only the record number is
                // used instead of "recNo of count".
                if ( progress.stageItemRecordCount > 0 ) {
                    lblItemProgress.setText( String.format( resources.getString(R.string.lbl_sync_stageitem_recno_of_reccount),
                            progress.stageItemRecNo, progress.stageItemRecordCount ) );
                } else {
                    lblItemProgress.setText( String.format( resources.getString(R.string.lbl_sync_stageitem_recno), progress.stageItemRecNo ) );
                }
                progressBar.setVisibility( View.VISIBLE );
                lblItemProgress.setVisibility( View.VISIBLE );
            }
            lastProgress.stageItemRecordCount = progress.stageItemRecordCount;
            lastProgress.stageItemRecNo = progress.stageItemRecNo;
        }

        //3. Record progress
        if ( lastProgress.stageItemRecNo != progress.stageItemRecNo ||
             lastProgress.stageItemRecordCount != progress.stageItemRecordCount ) {
            if ( progress.stageItemRecNo <= progress.stageItemRecordCount ) {
                progressBar.setIndeterminate(false);
                // setMax is called only when the count actually changes. The progress value is
                // updated for every record change.
                if ( lastProgress.stageItemRecordCount != progress.stageItemRecordCount ) {
                    lastProgress.stageItemRecordCount = progress.stageItemRecordCount;
                    progressBar.setMax( progress.stageItemRecordCount );
                }
                progressBar.setProgress( progress.stageItemRecNo );
            } else {
                progressBar.setIndeterminate(true);
            }

            if ( progress.stageItemRecordCount > 0 ) {
                lblItemProgress.setText( String.format( resources.getString(R.string.lbl_sync_stageitem_recno_of_reccount),
                        progress.stageItemRecNo, progress.stageItemRecordCount ) );
            } else {
                lblItemProgress.setText( String.format( resources.getString(R.string.lbl_sync_stageitem_recno), progress.stageItemRecNo ) );
            }
            lastProgress.stageItemRecordCount = progress.stageItemRecordCount;
            lastProgress.stageItemRecNo = progress.stageItemRecNo;
        }
    }

    @Override
    public void onPostExecuteSyncDataTask( final AsyncTask<?,?,?> task,
                                           final SyncDataTask.SyncDataTaskResults result,
                                           final boolean bCancelled,
                                           float fTimeElapsedSeconds,
                                           SyncDataTask.SyncDataTaskProgress progress) {
        final Resources resources = getActivity().getResources();
        final Exception error = (this.task_results = result) != null
                              ? result.error
                              : null;
        final boolean cancelled = (this.result_isCancelled = bCancelled);
        final float timeElapsedSeconds = (this.result_timeElapsedSeconds = fTimeElapsedSeconds);
        progress.copyTo( lastProgress );

        // Closes the abort question if it is still open, so the user cannot answer it for a task
        // that has already ended.
        if ( cancelDlg != null && cancelDlg.isVisibleForActivity(getActivity()) ) {
            cancelDlg.dismiss();
            cancelDlg = null;
        }
        handler.removeCallbacks( lblCancel_flasher );
        syncDataTask = null;
        setCurrentPage( SYNC_DIALOG_PAGE.RESULTS );

        if ( error == null && !cancelled ) {
            //Synchronization process was completed successfully
            lblSummary.setText( R.string.s_sync_state_success );
            lblSummary.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_win_information, 0, 0, 0 );
            String sMessage = "";

            // Each deleted-count fragment gets a leading space only when its count is positive,
            // otherwise it is an empty string. The summary format always receives all eight
            // arguments.
            if ( result != null ) {
                String sCashRecsDeletedCount = result.deletedCashRecCount > 0 ?
                        String.format( " " + resources.getString(R.string.s_sync_result_details_1), result.deletedCashRecCount) : "";
                String sCashExpsDeletedCount = result.deletedCashExpCount > 0 ?
                        String.format( " " + resources.getString(R.string.s_sync_result_details_1), result.deletedCashExpCount) : "";
                String sOrderDeleteDetails = result.deletedOrderCount > 0 ?
                        String.format( " " + resources.getString(R.string.s_sync_result_details_1), result.deletedOrderCount) : "";

                sMessage = String.format( resources.getString(R.string.s_sync_result_details),
                        result.uploadOrderCount, result.uploadPaymentCount,
                        result.totalDownloadOrderCount, sOrderDeleteDetails,
                        result.totalDownloadCashRecCount, sCashRecsDeletedCount,
                        result.totalDownloadCashExpCount, sCashExpsDeletedCount
                );
            }
            // Elapsed time is appended in every successful case, even when no result object came
            // back.
            sMessage += String.format( resources.getString(R.string.s_sync_result_time_elapsed), timeElapsedSeconds );

            lblMessage.setText( sMessage );
            btnDetails.setVisibility(android.view.View.GONE);
        } else {
            //Synchronization process was stopped with an error or cancelled
            lblSummary.setText( cancelled ? R.string.s_sync_state_operation_cancelled: R.string.s_sync_state_error );
            lblSummary.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_win_error, 0, 0, 0 );

            String sMessage = null;
            // Joins the messages of the whole cause chain with blank lines. For example, an
            // exception A caused by B yields A's message, a blank line, then B's message.
            if ( error != null ) {
                Throwable t = error;
                do {
                    if ( sMessage == null ) {
                        sMessage = t.getMessage();
                    } else {
                        sMessage += "\n\n" + t.getMessage();
                    }
                } while( (t = t.getCause()) != null );
            } else {
                sMessage = "";
            }
            lblMessage.setText( sMessage );

            String sProgressDescription;
            // The init stage shows its item index plus one, while the references stage shows the
            // raw index plus record numbers. For example, init index 0 of 3 is shown as 1 of 3.
            // Other stages show only the item name.
            switch ( progress.syncStage ) {
                case SYNC_STAGE_INIT:
                    sProgressDescription = String.format( Locale.getDefault(),
                            resources.getString(R.string.s_sync_result_stage_init),
                            progress.stageItemIndex+1,
                            progress.stageItemCount,
                            progress.stageItemName);
                    break;
                case SYNC_STAGE_REFS:
                    sProgressDescription = String.format( Locale.getDefault(),
                            resources.getString(R.string.s_sync_result_stage_refs),
                            progress.stageItemIndex,
                            progress.stageItemCount,
                            progress.stageItemName,
                            progress.stageItemRecNo,
                            progress.stageItemRecordCount);
                    break;
                default:
                    sProgressDescription = progress.stageItemName;
            }

            // The header carries the stage ordinal and its name from syncStageDescriptions,
            // followed by the item detail on the next line.
            lblProgress.setText( String.format( resources.getString(R.string.s_sync_result_stage),
                                                     progress.syncStage.ordinal(), resources.getString(syncStageDescriptions[progress.syncStage.ordinal()]) )
                                      + '\n' + sProgressDescription
            );

            if ( error != null ) {
                // The full stack trace, including causes, goes into the collapsible details group.
                lblDetails.setText( resources.getString(R.string.s_sync_result_error_stack_trace) + ":\n\n" + Log.getStackTraceString( error ) );
            } else {
                lblDetails.setVisibility( View.GONE );
            }
            // Only errors are reported, not user cancellation, and only once: not again when the
            // page is rebuilt after recreation (task null).
            if ( !cancelled && task != null ) {
                IBS.BugReporter.submitExceptionReport( error, getActivity() );
            }
        }
        // Details always start collapsed. The details button toggles them, and the send-report
        // button stays hidden.
        grpDetails.setVisibility( View.GONE );
        btnSendReport.setVisibility( View.GONE );
        btnDetails.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (grpDetails.getVisibility() == View.VISIBLE)
                    grpDetails.setVisibility(View.GONE);
                else
                    grpDetails.setVisibility(View.VISIBLE);
            }
        } );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable( STATE_CURRENTPAGE, currentPage );
        lastProgress.saveToBundle( outState, STATE_LASTPROGRESS );
        if ( task_results != null ) {
            outState.putBoolean( STATE_HASTASKRESULTS, true );
            task_results.saveToBundle( outState, STATE_TASKRESULTS );
        }
        outState.putBoolean( STATE_RESULTISCANCEL, result_isCancelled );
        outState.putFloat( STATE_RESULTTIME, result_timeElapsedSeconds );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recreated dialog restarts its own chain for a cancelled task.
        handler.removeCallbacks( lblCancel_flasher );
    }

    @Override
    public Object getFragmentRetainedData() {
        RetainedData retainedData = new RetainedData();
        retainedData.syncDataTask = this.syncDataTask;
        retainedData.cancelDlg = this.cancelDlg;
        return retainedData;
    }
}
