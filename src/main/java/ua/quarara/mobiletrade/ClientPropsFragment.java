/*
 * Shows one partner's record from refPartners as a form of edit fields, with no list. The cursor
 * and adapter hooks return null, and onCreateView loads the row whose _id equals getRecID and
 * copies seven of its columns into the fields.
 */
package ua.quarara.mobiletrade;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.compat.IBSCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

public class ClientPropsFragment extends IBSFragment {
    private EditText editContact1Name;
    private EditText editContact1Phone;
    private EditText editContact2Name;
    private EditText editContact2Phone;
    private EditText editEgrpouCode;
    private EditText editPartnerCode;
    private EditText editPartnerName;
    /**
     * Column-name-to-value map of the loaded refPartners row.
     */
    private HashMap<String, Object> partnerInfo;

    @Override
    public FragmentParams getFragmentParams() {
        return new FragmentParams(R.layout.fragment_client_props,
                0, false, null,
                new IBSFragmentActivity.ShowMode[]{IBSFragmentActivity.ShowMode.VIEW},
                null);
    }

    @Override
    public CursorParams onGetCursorParams() {
        // Returning null for both the cursor parameters and the adapter means this page has no
        // list query.
        return null;
    }

    @Override
    public IBSCursorAdapter onCreateListAdapter(Cursor cursor) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        editPartnerCode = (EditText) v.findViewById(R.id.editPartnerCode);
        editPartnerName = (EditText) v.findViewById(R.id.editPartnerName);
        editEgrpouCode = (EditText) v.findViewById(R.id.editEgrpouCode);
        editContact1Name = (EditText) v.findViewById(R.id.editContact1Name);
        editContact1Phone = (EditText) v.findViewById(R.id.editContact1Phone);
        editContact2Name = (EditText) v.findViewById(R.id.editContact2Name);
        editContact2Phone = (EditText) v.findViewById(R.id.editContact2Phone);
        // The row is loaded each time the view is created, using the record id supplied by
        // getRecID.
        partnerInfo = AppDB.getInstance().getTableRow("select * from refPartners where _id = " + getRecID(), null);

        // PartnerCode goes through toString(), so a non-text value such as an integer works here,
        // while the other columns are cast to String; the EdrpouCode column fills editEgrpouCode.
        editPartnerCode.setText(partnerInfo.get("PartnerCode").toString());
        editPartnerName.setText((String) partnerInfo.get("PartnerName"));
        editEgrpouCode.setText((String) partnerInfo.get("EdrpouCode"));
        editContact1Name.setText((String) partnerInfo.get("ContactName1"));
        editContact1Phone.setText((String) partnerInfo.get("ContactPhone1"));
        editContact2Name.setText((String) partnerInfo.get("ContactName2"));
        editContact2Phone.setText((String) partnerInfo.get("ContactPhone2"));
        return v;
    }
}
