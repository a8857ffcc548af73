package ru.taltavia.faktura.network.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like IntentService, but runs several intents at once on a small thread pool. The service stops
 * itself once no intent is pending.
 */
public abstract class MultiThreadedIntentService extends Service {

    private static final int THREAD_COUNT = 3;

    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Changed only on the main thread.
    private int pending;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(THREAD_COUNT);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        pending++;
        lastStartId = startId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stopSelf(startId) does nothing if a newer start has arrived.
                            if (--pending == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on a pool thread, not on the main thread.
     */
    protected abstract void onHandleIntent(Intent intent);
}
