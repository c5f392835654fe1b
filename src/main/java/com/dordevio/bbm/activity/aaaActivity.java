/*
 * Switches one container between two instances of the same list fragment, built with "type"
 * arguments "new" and "hot". The "new" list is added on creation, and each button replaces the
 * container with its fragment.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.dordevio.bbm.R;
import com.dordevio.bbm.fragment.HelpBuyListFragmentOld;

public class aaaActivity extends FragmentActivity {
    /**
     * Both instances are created once and reused, so switching tabs reattaches the same objects.
     */
    HelpBuyListFragmentOld newFragment, hotFragment;
    Button bt1, bt2;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaactivity);
        bt1 = (Button) findViewById(R.id.bt1);
        bt2 = (Button) findViewById(R.id.bt2);
        Bundle newArgs = new Bundle();
        newArgs.putString("type", "new");
        newFragment = new HelpBuyListFragmentOld();
        newFragment.setArguments(newArgs);
        Bundle hotArgs = new Bundle();
        hotArgs.putString("type", "hot");
        hotFragment = new HelpBuyListFragmentOld();
        hotFragment.setArguments(hotArgs);
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.cont, newFragment);
        fragmentTransaction.commit();
        bt1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A FragmentTransaction can be committed only once, so each click begins a new one
                // and overwrites the field.
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.cont, newFragment);
                fragmentTransaction.commit();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.cont, hotFragment);
                fragmentTransaction.commit();

            }
        });
    }
}
