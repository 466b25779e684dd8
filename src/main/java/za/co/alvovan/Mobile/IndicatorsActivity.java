/*
 * Shows the static indicators layout, with no state or data loading of its own.
 */
package za.co.alvovan.Mobile;

import android.app.Activity;
import android.os.Bundle;

public class IndicatorsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indicators);
    }
}
