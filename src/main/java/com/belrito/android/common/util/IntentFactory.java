package com.belrito.android.common.util;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {

    /**
     * The flags combined here reuse an existing instance of the target activity and clear anything
     * above it. This call also works from a non-Activity context.
     */
    public static Intent createIntent(Context context, Class<?> reciever) {
        Intent intent = new Intent(context, reciever);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | // Ensures activity will load on top of the stack
                Intent.FLAG_ACTIVITY_CLEAR_TOP | // Pops activities that were loaded on top of this one
                Intent.FLAG_ACTIVITY_SINGLE_TOP); // Use this activity if it is already at the top, instead of creating a new one
        return intent;
    }
}
