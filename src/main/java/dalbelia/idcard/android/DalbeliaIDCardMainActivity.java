/*
 * Activity that, when created, only passes the R.attr.actionBarStyle identifier to setContentView.
 */
package dalbelia.idcard.android;

import android.app.Activity;
import android.os.Bundle;

import com.rennemex.kdbib.R;

public class DalbeliaIDCardMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.attr.actionBarStyle);
	}
	
	

}
