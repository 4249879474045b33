/*
 * Shows the me_activity_main layout and opens other screens from view click handlers. show starts
 * WebActy and openMpg starts MainPg, each with a plain Intent that carries no extras.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rennemex.kdbib.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_main);
    }
    public void show(View v){
        Intent intent=new Intent(this,WebActy.class);
        startActivity(intent);
    }
    public void openMpg(View v){
        Intent intent=new Intent(this,MainPg.class);
        startActivity(intent);
    }
}
