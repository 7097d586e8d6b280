package org.belrito.iris.image;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks (image loading and settings updates).
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
