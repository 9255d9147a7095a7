/*
 * IBSFragment subclass whose three hooks all return null, so it gives no fragment parameters, no
 * cursor query and no list adapter.
 */
package ua.quarara.mobiletrade;

import android.database.Cursor;

import ua.quarara.common.IBSFragment;
import ua.quarara.compat.IBSCursorAdapter;

public class ClientVisitsFragment extends IBSFragment {

    @Override
    public FragmentParams getFragmentParams() {
        return null;
    }

    @Override
    public CursorParams onGetCursorParams() {
        return null;
    }

    @Override
    public IBSCursorAdapter onCreateListAdapter(Cursor cursor) {
        return null;
    }

}
