package ch.plum.bioshockinfiniterecomp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Ends the process when the task is swiped away: a running game cannot be restarted in-process.
public class GameTaskService extends Service {
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public int onStartCommand(Intent i, int flags, int id) { return START_NOT_STICKY; }
    @Override public void onTaskRemoved(Intent i) { android.os.Process.killProcess(android.os.Process.myPid()); }
}
