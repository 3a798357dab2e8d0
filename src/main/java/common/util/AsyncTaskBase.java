package common.util;

import android.os.AsyncTask;

/** The app's background task, in the form of android.os.AsyncTask. */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
