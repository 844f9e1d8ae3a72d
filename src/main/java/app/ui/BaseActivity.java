/*
 * Base activity that initialises the DataLoader2 singleton with this activity before
 * AppCompatActivity's own onCreate runs.
 */
package app.ui;

import android.os.Bundle;

import app.action2.DataLoader2;

abstract public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {


    private androidx.appcompat.app.AppCompatActivity activity;


    public BaseActivity()
    {
        this.activity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DataLoader2.Companion.getInstance().init(this);

        super.onCreate(savedInstanceState);
    }

}
