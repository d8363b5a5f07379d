/*
 * Runs a task's work on a shared cached thread pool and delivers the result on the main looper.
 * execute sets RUNNING and calls onPreExecute on the calling thread. It then runs doInBackground
 * on a pool thread and posts onPostExecute back, after which status becomes FINISHED.
 */
package app.core.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a shared background thread; onPreExecute, onProgressUpdate and
 * onPostExecute run on the main thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    /**
     * Volatile because status is written from the calling thread and the main looper, and
     * getStatus may read it from any thread.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;

    public TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                onPostExecute(result);
                // FINISHED is set only after onPostExecute returns, so getStatus still reports
                // RUNNING while the result is being delivered.
                status = TaskStatus.FINISHED;
            });
        });
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }
}
