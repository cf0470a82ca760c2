// Stand-in for the game's activity (the native host is not served): an AppCompatActivity that,
// like the game, forwards activity results to the SDK.
package com.example.snowpartylite;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torverel.ivorysdk.core.PlatformHelper;

public class GameActivity extends AppCompatActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformHelper.Instance.onActivityResult(this, requestCode, resultCode, data);
    }
}
