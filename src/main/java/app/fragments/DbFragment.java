package app.fragments;

import com.prinolin.scrypto.dao.DBInterface;
import com.prinolin.scrypto.dao.SugarORMDB;

/**
 * A screen that also reads the local database.
 */
public abstract class DbFragment extends BaseFragment {

    public DBInterface dbInterface;

    @Override
    public void initialize() {
        super.initialize();
        dbInterface = new SugarORMDB(getActivity().getApplicationContext());
    }
}
