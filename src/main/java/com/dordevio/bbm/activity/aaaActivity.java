package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.dordevio.bbm.R;
import com.dordevio.bbm.fragment.HelpBuyListFragmentOld;

public class aaaActivity extends FragmentActivity {
    HelpBuyListFragmentOld helpBuyListFragmentOld1, helpBuyListFragmentOld2;
    Button bt1, bt2;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaactivity);
        bt1 = (Button) findViewById(R.id.bt1);
        bt2 = (Button) findViewById(R.id.bt2);
        Bundle bundle1 = new Bundle();
        bundle1.putString("type", "new");
        helpBuyListFragmentOld1 = new HelpBuyListFragmentOld();
        helpBuyListFragmentOld1.setArguments(bundle1);
        Bundle bundle2 = new Bundle();
        bundle2.putString("type", "hot");
        helpBuyListFragmentOld2 = new HelpBuyListFragmentOld();
        helpBuyListFragmentOld2.setArguments(bundle2);
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.cont, helpBuyListFragmentOld1);
        fragmentTransaction.commit();
        bt1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.cont, helpBuyListFragmentOld1);
                fragmentTransaction.commit();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.cont, helpBuyListFragmentOld2);
                fragmentTransaction.commit();

            }
        });
    }
}
