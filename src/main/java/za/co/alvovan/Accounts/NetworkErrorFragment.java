/*
 * Supplies the retry layout as a fragment view, inflated without attaching it to the container,
 * since the framework attaches returned views itself.
 */
package za.co.alvovan.Accounts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NetworkErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retry, container, false);
    }

}
