/*
 * Builds an AlertDialog from fragment arguments. A DIALOG_TYPE picks the icon, and a BUTTON array
 * of up to three entries fills the positive, neutral and negative slots. The title falls back to
 * the application label and the message to an empty string. Button presses, and a cancel when
 * there are two or three buttons, go to one OnButtonClickListener with the object from
 * setOnClickData, so both must be set before the dialog is created. The instance is retained
 * across configuration changes and shown under a tag made from its own hash code.
 */
package ua.quarara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.Locale;

@SuppressWarnings("unused")
public class MessageDialog
  extends DialogFragment
{
  public static final String DIALOG_ARG_DIALOGTYPE = "DIALOGTYPE";
  public static final String DIALOG_ARG_BUTTONS = "BUTTONS";
  public static final String DIALOG_ARG_TITLE = "TITLE";
  public static final String DIALOG_ARG_MESSAGE = "MESSAGE";
  /**
   * The instance hash code fills the hex slot, so a hash of 255 gives MESSAGE_DIALOG_FF.
   */
  public static final String FRAGMENT_TAG_TEMPLATE = "MESSAGE_DIALOG_%X";
  //-----------------------------------------------------------------
  public interface OnButtonClickListener
  {
    /**
     * id is the platform's which value (DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL or
     * BUTTON_NEGATIVE), not a BUTTON ordinal, so callers map it back through the slot the button
     * was placed in.
     */
    void onClick(MessageDialog dlg, int id, Object data);
  }
  //-----------------------------------------------------------------
  public enum BUTTON
  {
    /**
     * Ordinals index BUTTON_NAMES, so both must keep the same order.
     */
    OK, YES, NO, CANCEL, NEXT, BACK
  }
  //-----------------------------------------------------------------
  public enum DIALOG_TYPE
  {
    /**
     * Ordinals index DIALOG_ICONS; SIMPLE shows no icon.
     */
    SIMPLE, INFORMATION, QUESTION, WARNING, ERROR
  }
  //-----------------------------------------------------------------
  public enum BUTTONS
  {
    /**
     * Each constant's ordinal matches its row in BUTTON_SETS; in the YES_NO_CANCEL row CANCEL sits
     * in the middle, which onCreateDialog places in the neutral slot, leaving NO as negative.
     */
    OK, YES_NO, YES_NO_CANCEL, OK_CANCEL, NEXT_BACK, NEXT_CANCEL
  }
  //-----------------------------------------------------------------
  public static final int[] DIALOG_ICONS = {
    0,
    R.drawable.ic_win_information,
    R.drawable.ic_win_question,
    R.drawable.ic_win_warning,
    R.drawable.ic_win_error,
  };
  //-----------------------------------------------------------------
  public static final String[] BUTTON_NAMES = {
    "OK",
    "Да",
    "Нет",
    "Отмена",
    "Далее",
    "Назад"
  };
  //-----------------------------------------------------------------
  public static final BUTTON[][] BUTTON_SETS = {
    { BUTTON.OK },
    { BUTTON.YES, BUTTON.NO },
    { BUTTON.YES, BUTTON.CANCEL, BUTTON.NO },
    { BUTTON.OK, BUTTON.CANCEL },
    { BUTTON.NEXT, BUTTON.BACK },
    { BUTTON.NEXT, BUTTON.CANCEL },
  };
  //-----------------------------------------------------------------
  private DIALOG_TYPE dialogType;
  private String title;
  /**
   * Null means no buttons; more than three is rejected when the dialog is built.
   */
  private BUTTON[] buttons;
  private String message;
  //-----------------------------------------------------------------
  private Object onClickData;
  //-----------------------------------------------------------------
  public void setOnButtonClick(OnButtonClickListener handler)
  {
    // Must be called before onCreateDialog for cancels to be reported, because the cancel listener
    // is attached only when a handler is already set.
    onButtonClick = handler;
  }
  //-----------------------------------------------------------------
  public void setOnClickData(Object data)
  {
    onClickData = data;
  }
  //-----------------------------------------------------------------
  private OnButtonClickListener onButtonClick;
  //-----------------------------------------------------------------
  private final DialogInterface.OnClickListener internalOnButtonClick = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // Without a handler, a button press just closes the dialog.
      if (onButtonClick != null)
        onButtonClick.onClick(MessageDialog.this, which, onClickData);
    }
  };
  //-----------------------------------------------------------------
  @SuppressWarnings("ConstantConditions")
  private static String isNull(String s, String ValueIfNull)
  {
    return s == null ? ValueIfNull : s;
  }
  //-----------------------------------------------------------------
  @SuppressWarnings("ConstantConditions")
  String getApplicationName()
  {
    // Prefers the package manager's label; if the package lookup fails, it uses the label resource
    // or, when that is 0, the package name.
    final PackageManager pm = getActivity().getPackageManager();
    ApplicationInfo appInfo = null;
    try
    {
      appInfo = pm.getApplicationInfo(getActivity().getApplicationInfo().packageName, 0);
    }
    catch (PackageManager.NameNotFoundException ignored)
    {
    }
    final String applicationLabel;
    if (appInfo != null)
    {
      applicationLabel = (String)pm.getApplicationLabel(appInfo);
    }
    else
    {
      int stringId = getActivity().getApplicationInfo().labelRes;
      applicationLabel = stringId != 0 ? getActivity().getString(stringId) : getActivity().getApplicationInfo().packageName;
    }
    return applicationLabel;
  }
  //-----------------------------------------------------------------
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final Bundle args = getArguments();
    //noinspection ConstantConditions
    final Activity activity = getActivity();
    try
    {
      // The key must be present, since the type's ordinal is read below; a wrong type is rethrown
      // with the key named.
      dialogType = (DIALOG_TYPE)args.getSerializable(DIALOG_ARG_DIALOGTYPE);
    }
    catch (ClassCastException e)
    {
      throw new RuntimeException(getClass().getSimpleName() + ": DIALOG_ARG_DIALOGTYPE parameter must be of DIALOG_TYPE type.", e);
    }
    // getApplicationName runs even when a title is given, because isNull receives its fallback as
    // an argument.
    title = isNull(args.getString(DIALOG_ARG_TITLE), getApplicationName());
    try
    {
      buttons = (BUTTON[])args.getSerializable(DIALOG_ARG_BUTTONS);
    }
    catch (ClassCastException e)
    {
      throw new RuntimeException(getClass().getSimpleName() + ": DIALOG_ARG_BUTTONS parameter must be of BUTTON[] type.", e);
    }
    message = isNull(args.getString(DIALOG_ARG_MESSAGE), "");
    // Создаем объект Builder для создания диалога
    final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
    adb.setTitle(title);
    if (dialogType != DIALOG_TYPE.SIMPLE)
      adb.setIcon(DIALOG_ICONS[dialogType.ordinal()]);
    adb.setMessage(message);
    if (buttons != null)
    {
      // Example: {YES, CANCEL, NO} gives positive YES, neutral CANCEL and negative NO; {OK,
      // CANCEL} gives positive OK and negative CANCEL; {OK} only a positive button; an empty array
      // none.
      if (buttons.length > 3)
        throw new RuntimeException(getClass().getSimpleName() + String.format(": invalid DIALOG_ARG_BUTTONS param length: %d (maximum: 3).", buttons.length));
      if (buttons.length > 0)
        adb.setPositiveButton(BUTTON_NAMES[buttons[0].ordinal()], internalOnButtonClick);
      if (buttons.length == 3)
        adb.setNeutralButton(BUTTON_NAMES[buttons[1].ordinal()], internalOnButtonClick);
      if (buttons.length > 1)
        adb.setNegativeButton(BUTTON_NAMES[buttons[buttons.length - 1].ordinal()], internalOnButtonClick);
    }
    final AlertDialog dlg = adb.create();
    // Реализуем нужное нам поведение при нажатии "Отмены"
    if (buttons != null && buttons.length > 0 && onButtonClick != null &&

      (buttons.length > 1))
    {
      // A back press or other cancel is reported as a negative click, but only for two- or
      // three-button dialogs whose handler is already set here.
      dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          onButtonClick.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE, onClickData);
        }
      });
    }
    // Задаем поведение при нажатии за диалоговым окном
    dlg.setCanceledOnTouchOutside(false);
    // Через 2 секунды разрешим закрывать диалог нажатием вне его,
    // если диалог с сообщением
    if (buttons == null || (buttons.length == 1))
    {
      // The Handler is bound to the thread running onCreateDialog, and the re-enable fires 2000 ms
      // after creation.
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          dlg.setCanceledOnTouchOutside(true);
        }
      }, 2000);
    }
    // Сохраняем экземпляр фрагмента при смене конфигурации
    setRetainInstance(true);
    return dlg;
  }
  //-----------------------------------------------------------------
  private final String fragmentTag = String.format(Locale.ROOT, FRAGMENT_TAG_TEMPLATE, hashCode());
  //-----------------------------------------------------------------
  public void showForActivity(FragmentActivity activity)
  {
    // The tag is fixed per instance, so isVisibleForActivity can find this dialog again.
    show(activity.getSupportFragmentManager(), fragmentTag);
  }
  //-----------------------------------------------------------------
  public boolean isVisibleForActivity(FragmentActivity activity)
  {
    final Fragment f = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
    // True only when the manager holds this very instance under the tag, not another dialog of
    // this class.
    return f == this;
  }
  //-----------------------------------------------------------------
  @Override
  public void onDestroyView()
  {
    final Dialog dialog = getDialog();
    if (dialog != null && getRetainInstance())
    {
      // With the instance retained, clearing the dismiss message keeps view teardown during a
      // configuration change from dismissing the dialog.
      dialog.setDismissMessage(null);
    }
    super.onDestroyView();
  }
}
