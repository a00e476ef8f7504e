/*
 * Runs a persistent, encrypted queue of tasks inside an Android service. Each start command is
 * forwarded to a background HandlerThread, where processTask loads the queue file, inserts the
 * incoming task, runs every task and acts on its TaskResult, saving the queue after each step.
 * Afterwards scheduleRetry sets a single alarm whose PendingIntent restarts the service when the
 * nearest retry wait ends; TaskDataStore holds that alarm time and the force flag. Background
 * tasks report back through the worker handler, and activeAsyncTaskIds records which of them are
 * running.
 */
package com.dallenia.p2m.sdk.task.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.config.PollConfig;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigStorage;
import com.dallenia.p2m.sdk.task.tasks.PollTask;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.sdk.util.CrashReporter;
import com.dallenia.p2m.util.Logger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/*
 * Service that keeps an encrypted, persistent queue of tasks, executes them and schedules
 * retries with alarms.
 */
public class TaskBaseService extends  Service {
    static final String LOG_TAG = "P2M_TASK_BASE_SERVICE";

    /**
     * Message codes: MSG_START_TASK carries a start intent to workerHandler, MSG_ASYNC_RESULT
     * carries a finished background task, and MSG_ENQUEUE_TASK carries a task for messageHandler.
     */
    static int MSG_ENQUEUE_TASK = 6554665;
    static int MSG_RESCHEDULE = 9983454;
    static int MSG_START_TASK = 903562;
    static int MSG_ASYNC_RESULT = 133579;

    /**
     * Holds the ids of background tasks taken as running. registerAsyncTask adds to it and
     * isAsyncTaskActive searches it, both locking on the list itself. The list is created in
     * onCreate.
     */
    static List<Long> activeAsyncTaskIds;

	private volatile Looper looper;
	volatile TaskSequenceHandler workerHandler;
    volatile TaskCountHandler messageHandler;
    
    public static final String EXTRA_CLEAN_TASK = "TASK_CLEAN_EXTRA";
    public static final String QUEUE_FILE = "base_task_queue.enc";
    private static final String ASYNC_TASK_ID_KEY = "asyncTask_id";
    
    private static final int TIMEOUT_MS = 10000;
    private static final int ALARM_REQUEST_CODE = 8433454;
    
    /**
     * SDK version code read from the queue file header by the last successful loadQueue; it stays
     * -1 until then.
     */
    private static long queueVersion = -1;

    private int lastStartId = -1;
    volatile int startCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // no binding
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReporter.install();

        messageHandler = new TaskCountHandler(this);
        // Queue work runs on this thread rather than the main thread, so file I/O and task
        // execution do not block the main thread; onDestroy quits this thread's looper.
        HandlerThread thread = new HandlerThread("IntentService[TaskBaseService]");
        thread.start();
        looper =thread.getLooper();

        // get looper from start thread
        workerHandler = new TaskSequenceHandler(looper, this);
        activeAsyncTaskIds = new ArrayList<Long>();
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(LOG_TAG, "onStartCommand, startId: " + startId + ", action:" +
                ((intent != null) ? intent.getAction() : null));

		startCount++; // count start calls

        // The intent is passed on as is, possibly null. Recording lastStartId lets stopSelfLatest
        // stop the service only for the newest start.
        Message msg = workerHandler.obtainMessage();
        msg.what = MSG_START_TASK;
        msg.obj = intent;
        this.lastStartId = startId;
        workerHandler.sendMessage(msg);

		Log.v(LOG_TAG, "onStartCommand end");

		// With START_NOT_STICKY a killed service is not restarted for this command; pending work
		// is kept in the queue file and resumed by the alarm or the next start.
		return Service.START_NOT_STICKY;
    }

    final void stopSelfLatest() {
        stopSelf(lastStartId); // stops only if no newer start command has arrived since
    }

    @Override
	public void onDestroy() {
        looper.quit();

		super.onDestroy();
	}

    /**
     * Reads the file as a long version followed by the serialized task list. Any failure,
     * including a missing, undecryptable or unreadable file, yields an empty list, and the next
     * saveQueue writes that over the old file.
     */
    private ArrayList<TaskBase> loadQueue() {
        ArrayList<TaskBase> tasks;
        FileInputStream in = null;
        ObjectInputStream ois = null;
        try {
            in = openFileInput(QUEUE_FILE);
            ois = AesWrapper.getInstance(this).getDecryptionInputStream(in);
            queueVersion = ois.readLong();
            tasks = (ArrayList<TaskBase>)ois.readObject();

            Logger.d(LOG_TAG, tasks != null ? "TaskBaseService loadQueue SIZE=" + tasks.size() + " :" : "TaskBaseService queue doesn't exist");

            int loop=0;
            for(TaskBase task : tasks) {
                // The Context is not serialized, so each loaded task gets it again; for
                // TaskRetryBase this also fills a retry count that is not yet set.
                task.setContext(this);
                Logger.d(LOG_TAG, "QUEUED TASK ["+ loop +"] " +task.toString());
                loop++;
            }
            return tasks;
        }
        catch (FileNotFoundException e) {
        	Logger.d(LOG_TAG, "TaskBaseService CANNOT LOAD QUEUE FILE");
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, e.toString());
        }
        finally {
            closeQuietly(ois, in);
        }

        Logger.d(LOG_TAG, "TaskBaseService CREATED EMPTY QUEUE");
        tasks = new ArrayList<TaskBase>();
        return tasks;
    }

    /**
     * Rewrites the whole file: the current SDK version code first, then the list. An IOException
     * is only printed, and the queue is then not saved.
     */
    private void saveQueue(List<TaskBase> queue) {
        Logger.d(LOG_TAG, "TaskBaseService saveQueue SIZE=" + queue.size());

        FileOutputStream out = null; 
        try {
            out = openFileOutput(QUEUE_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = AesWrapper.getInstance(this).getEncryptionOutputStream(out);
            long versionCode = P2MSDK.versionCode();

            oos.writeLong(versionCode);
            oos.writeObject(queue);
            // Closing the object stream first flushes the encrypted data; the later closeQuietly
            // on the file stream then has nothing left to write.
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the queue and its version from file: QUEUE_FILE. If file can't be found or is invalid - a pair of
     * nulls will be returned
     * */
    private static Pair<Long, List<TaskBase>> loadQueueWithVersion(Context context) {
        FileInputStream in = null;
        ObjectInputStream ois = null;
        try {
            in = context.openFileInput(QUEUE_FILE);
            ois = AesWrapper.getInstance(context).getDecryptionInputStream(in);
            Long versionCode = ois.readLong();
            List<TaskBase> tasks = (ArrayList<TaskBase>)ois.readObject();

            return Pair.create(versionCode, tasks);
        }
        catch (FileNotFoundException e) {
            Logger.d(LOG_TAG, "TaskBaseService CANNOT LOAD QUEUE FILE");
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.toString());
        } finally {
            closeQuietly(ois, in);
        }

        return Pair.create(null, null);
    }

    public static void clearQueue(Context context) {
        Logger.d(LOG_TAG, "TaskBaseService CLEARING TASKS");
        try {
            // Deletes only the file; a queue held in memory by a running processTask and any
            // scheduled alarm remain.
            context.deleteFile(QUEUE_FILE);
        } catch (Exception e) {
        }
    }

    public static List<TaskBase> getQueuedTasks(Context context) {
        Pair<Long, List<TaskBase>> data = loadQueueWithVersion(context);
        // A missing or unreadable file gives an empty list rather than null.
        return (data.second == null) ? Collections.<TaskBase>emptyList() : data.second;
    }

    /**
     * Processes queue, executes tasks
     *
     * 1) Reads queue, or creates new empty one
     * 2) If task passed as extra is available, adds it to queue, saves queue
     * 3) Begins task execution
     * 4) For each task checks it status, and acts accordingly (eg. removes successful tasks, adds subsequent tasks)
     *
     * */
    List<TaskBase> processTask(TaskBase new_task) {
        Logger.d(LOG_TAG, "Worker entered work method, new_task: " + new_task);

        ArrayList<TaskBase> tasks = loadQueue();

        if (new_task != null) {
            // Removes the queued tasks this one replaces (same id, or same type if it is unique)
            // before it is put first and the queue is saved.
            dropMatching(new_task, tasks);

            // ADD TO BEGINING OF QUEUE
            tasks.add(0, new_task);

            saveQueue(tasks);
        }

        ensurePollTask(tasks);

        // init
        if (tasks.size()>0 &&
            !isAlarmScheduled(this)) {
            Logger.d(LOG_TAG, "Initializing TaskBaseService verifier alarm");
            scheduleAlarm(this, TaskRetryBase.ALARM_INTERVAL_SECONDS);
        }

        // loop throu all tasks
        ArrayList<TaskBase> sourceArray = new ArrayList<TaskBase>(tasks);
        ArrayList<TaskBase> newRetryTasks = new ArrayList<TaskBase>();

        while (sourceArray.size()>0) {
            boolean execNextTaskWithoutWaiting = false;
            for (TaskBase task : sourceArray) {
                TaskDataStore.getInstance(this).setString(TaskDataStore.KEY_CU_TASK, task.getTaskName());

                // EXECUTE TASK
                TaskResult result = task.execute();

                Logger.d(LOG_TAG, "TaskBaseService RESULT: " + result.toString() + ", Task:" + task.toString());
                TaskDataStore.getInstance(this).setString(TaskDataStore.KEY_CU_TASK, task.getTaskName() + " [END:" + result + "]");

                TaskResult state = result;

                TaskBase nextTask = null;
                TaskBase taskToRemove = task;

                // SUSPEND appends the task and then removes its first, original entry, which moves
                // it to the end, and ends this round. SKIP, REPEAT_ONCE, RETRY and ASYNC keep the
                // task in place, and any other result removes it. RETRY and the removing results
                // also append the follow-up from getNextTask. For example, [A, B, C] with B
                // suspending gives [A, C, B] if A stayed, and C is not run in this call.
                if (state == TaskResult.SUSPEND) {
                    // move the task to the end of the queue
                    nextTask = task;

                    execNextTaskWithoutWaiting = true;
                } else if (state == TaskResult.SKIP) {
                    taskToRemove = null;
                } else {
                    if (state == TaskResult.REPEAT_ONCE) {
                        taskToRemove = null;
                        nextTask = null;
                    } else {
                        if (state == TaskResult.RETRY) {
                            taskToRemove = null;

                            nextTask = task.getNextTask(state);
                            if (nextTask != null) {
                                dropMatching(nextTask, tasks);

                                // ADD TO END OF RUN QUEUE
                                newRetryTasks.add(nextTask);
                            }
                        } else {
                            if (state == TaskResult.ASYNC) {
                                // A running background task is left alone, and one that is not
                                // running is handed to messageHandler; in both cases it stays
                                // queued.
                                boolean active = isAsyncTaskActive(task.getTaskId());
                                Logger.d(LOG_TAG, "TaskBaseService asyncTaskActive: " + active);
                                if (active) {
                                    taskToRemove = null;
                                    nextTask = null;
                                } else {
                                    taskToRemove = null;
                                    nextTask = null;

                                    enqueueTask(task);
                                }
                            } else {
                                nextTask = task.getNextTask(state);

                                if (nextTask != null) {
                                    dropMatching(nextTask, tasks);

                                    // ADD TO END OF RUN QUEUE
                                    newRetryTasks.add(nextTask);
                                }
                            }
                        }
                    }
                }

                // ADD NEXT TASK
                if (nextTask != null) {
                    tasks.add(nextTask);
                }

                // REMOVE FROM QUEUE
                if (taskToRemove != null) {
                    tasks.remove(taskToRemove);
                }

                // The queue is saved after every task, so a stop in mid-run keeps the progress
                // made so far.
                saveQueue(tasks);

                if (execNextTaskWithoutWaiting) {
                    break;
                }
            }
            sourceArray.clear();
            sourceArray.addAll(newRetryTasks);
            newRetryTasks.clear();
        }

        // EXIT TASK AND SCHEDULE RETRY
        scheduleRetry(tasks);

        // reset force
        TaskDataStore.getInstance(this).setBoolean(TaskDataStore.KEY_SHOULD_FORCE, false);

        // The returned list is the queue as last saved, returned after the force flag, which lasts
        // for only one run, has been cleared.
        return tasks;
    }

    /**
     * When no PollTask is queued, this requests one. With a stored poll URL, a poll intent is sent
     * back to this service, so the task arrives through a later start command. Without a URL, the
     * SDK is re-bootstrapped if it was bootstrapped before. The list passed in is not changed.
     */
    private void ensurePollTask(List<TaskBase> tasks) {
        boolean hasPoll = false;
        for (TaskBase task : tasks) {
            if (task instanceof PollTask) {
                hasPoll = true;
                break;
            }
        }

        if (!hasPoll) {
            Logger.d(LOG_TAG, "poll doesn't exist, but it should, create it.");

            ConfigStorage config = P2MCore
                    .getInstance(this)
                    .getUniquePluginAPI(ConfigStorage.class);

            // add poll
            PollConfig pollConfig = new PollConfig(this);

            if (TextUtils.isEmpty(config.getPollUrl())) {
                // re-bootstrap
                Logger.d(LOG_TAG, "no poll url, re-bootstrap.");

                if (P2MSDK.isBootstrapped(this)) {
                    P2MSDK.reBootstrap(this);
                } else {
                    Logger.d(LOG_TAG, "client wasn't bootstraped, can't re-bootstrap.");
                }
            } else {
                Intent intent = PollTask.createPollIntent(config.getPollUrl(), pollConfig.getPollTimeout());
                intent.setClass(this, TaskBaseService.class);
                startService(intent);
            }
        }
    }

    private void dropMatching(TaskBase new_task, List<TaskBase> tasks) {
        // getTaskId returns a Long while DEFAULT_ID is a long, so this compares values by
        // unboxing. With an explicit id, every queued task with an equal id is removed. A unique
        // task with the default id removes every queued task of the exact same class and calls
        // onRemoved on each. Other tasks remove nothing, so duplicates can coexist.
        if (new_task.getTaskId() != TaskBase.DEFAULT_ID) {
            // remove matching
            List<TaskBase> forRemoval = new ArrayList<TaskBase>();
            for (TaskBase q_task : tasks) {
                if (q_task.getTaskId().equals(new_task.getTaskId())) {
                    forRemoval.add(q_task);
                }
            }
            Logger.d(LOG_TAG, "DROP ALL tasks with id " + new_task.getTaskId() + " FROM QUEUE");
            boolean result = tasks.removeAll(forRemoval);

            Logger.d(LOG_TAG, "DROP ALL tasks with id result: " + result);
        } else if (new_task.isUnique()) {
            // remove all same type
            List<TaskBase> forRemoval = new ArrayList<TaskBase>();
            for (TaskBase q_task : tasks) {
                if (q_task.isSameType(new_task)) {
                    forRemoval.add(q_task);
                    q_task.onRemoved();
                }
            }
            String className = new_task.getClass().toString();
            Logger.d(LOG_TAG,"DROP ALL " + className + " FROM QUEUE, forRemoval size: " + forRemoval.size());
            boolean result = tasks.removeAll(forRemoval);

            Logger.d(LOG_TAG, "DROP ALL result: " + result);
        }
    }

    private boolean enqueueTask(TaskBase new_task) {
        boolean result = true;

        // hand the task over to the message handler
        Message msg = messageHandler.obtainMessage();
        msg.what = MSG_ENQUEUE_TASK;
        msg.obj = new_task;

        // sendMessage returns false when the handler's looper is exiting; the task is then not
        // handed over.
        if (!messageHandler.sendMessage(msg)) {
            Logger.e(LOG_TAG, "Handler couldn't send message!!!");
            result = false;
        }
        return result;
    }

    public static boolean isAsyncTaskActive(long taskId) {
        boolean isActive = false;
        // A linear scan; a null entry ends it with false, so ids after that entry are not found.
        synchronized (activeAsyncTaskIds) {
            if (activeAsyncTaskIds != null) {
                for (Long id : activeAsyncTaskIds) {
                    if (id == null) {
                        isActive = false;
                        break;
                    }

                    if (taskId == id) {
                        isActive = true;
                        break;
                    }
                }
            }
        }

        return isActive;
    }

    static void registerAsyncTask(long taskId) {
        synchronized (activeAsyncTaskIds) {
            activeAsyncTaskIds.add(taskId);
        }
    }

	@SuppressWarnings("deprecation")
	private void scheduleRetry(List<TaskBase> tasks) {
		int min_retry_delay = Integer.MAX_VALUE;
		TaskRetryBase nextScheduledTask = null;
        for (TaskBase task : tasks) {
            if (task instanceof TaskRetryBase) {
                TaskRetryBase rt = (TaskRetryBase)task;

                // Finds the smallest positive wait among the retrying tasks. For example, waits of
                // 0, 120 and 45 seconds give 45 and that task; zero waits are ignored.
                int retry_delay = rt.getSecondsUntilRetry();

                if (min_retry_delay > retry_delay &&
                    retry_delay > 0) {

                    min_retry_delay = retry_delay;
                    nextScheduledTask = rt;
                }
            }
        }

        // schedule next retry
        if (min_retry_delay == Integer.MAX_VALUE) {
            // When no task is waiting, the stored retry statistics and alarm time go back to -1
            // and nothing is scheduled here.
            min_retry_delay = 0;

            TaskDataStore.getInstance(this).setInt(TaskDataStore.KEY_RETRY_COUNT, -1);
            TaskDataStore.getInstance(this).setInt(TaskDataStore.KEY_MAX_RETRY, -1);
            TaskDataStore.getInstance(this).setLong(TaskDataStore.KEY_RETRY_TIMEOUT, -1);
        }

        if (min_retry_delay>0) {
            if (nextScheduledTask!=null) {
                TaskDataStore.getInstance(this).setInt(TaskDataStore.KEY_RETRY_COUNT, nextScheduledTask.getRetryCount());
                TaskDataStore.getInstance(this).setInt(TaskDataStore.KEY_MAX_RETRY, nextScheduledTask.getMaxRetries());
            }

            // if alarm is already scheduled, check if retry can be shortened
            if (isAlarmScheduled(this)) {
                long timeoutMillis = TaskDataStore.getInstance(this).getLong(TaskDataStore.KEY_RETRY_TIMEOUT, -1);
                Logger.d(LOG_TAG,"TaskBaseService, alarm is already active and scheduled to" + timeoutMillis);

                long absolute = secondsFromNowMillis(min_retry_delay);

                // A pending alarm is replaced only when the new time is earlier. For example, an
                // alarm due in 600 s gives way to a 45 s wait but not to a 900 s one. A stored
                // time of -1 (unknown) is replaced.
                if (timeoutMillis == -1 || absolute < timeoutMillis) {
                    Logger.d(LOG_TAG, "TaskBaseService, ScheduleRetry in seconds:" + min_retry_delay + ", in absolute time: " + absolute);
                    scheduleAlarm(this, min_retry_delay);
                }
            } else {
                Logger.d(LOG_TAG, "TaskBaseService, no active alarms, ScheduleRetry in seconds:" + min_retry_delay);
                scheduleAlarm(this, min_retry_delay);
            }
        }
    }

    public static void scheduleAlarm(Context context, int delaySeconds) {
        long timeoutMillis = secondsFromNowMillis(delaySeconds);
        TaskDataStore.getInstance(context).setLong(TaskDataStore.KEY_RETRY_TIMEOUT, timeoutMillis);
        Intent intent = new Intent(context, TaskBaseService.class);

        // The fixed request code means there is one alarm PendingIntent. FLAG_CANCEL_CURRENT
        // cancels the previous one, which also drops the alarm set with it, so only the latest
        // time stays.
        PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_REQUEST_CODE,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC fires at a wall-clock time but does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, timeoutMillis, pendingIntent);
    }

    // returns wall-clock time in milliseconds, the given number of seconds from now
    private static long secondsFromNowMillis(int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds);

        return cal.getTimeInMillis();
    }

    /**
     * FLAG_NO_CREATE only looks up an existing PendingIntent. Because one can still exist after
     * its alarm has fired, the stored alarm time must also lie in the future.
     */
    private boolean isAlarmScheduled(Context context) {
        boolean scheduled = false;

        Intent intent = new Intent(context, TaskBaseService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_REQUEST_CODE,
                intent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            scheduled = true;
        }

        if (scheduled) {
            long timeoutMillis = TaskDataStore.getInstance(this).getLong(TaskDataStore.KEY_RETRY_TIMEOUT, -1);
            long present = secondsFromNowMillis(0);

            scheduled = timeoutMillis>present;
        }

        return scheduled;
    }

    /**
     * Returns -1 if no queue file has been loaded in this process.
     */
    public static long getQueueVersion() {
        return queueVersion;
    }
}
