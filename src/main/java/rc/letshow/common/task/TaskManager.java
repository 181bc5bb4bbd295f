package rc.letshow.common.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each added Task off the main thread. Ids need not be unique, so tasks are kept in a list.
 * delTask(id) removes the tasks with that id and cancels those that have not completed; when a
 * task removes itself at the end of its own run, only that task is removed.
 */
public class TaskManager {
    private static final TaskManager sInstance = new TaskManager();
    private static final ThreadLocal<Task> sCurrent = new ThreadLocal<Task>();

    private final List<Task> _tasks = new ArrayList<Task>();
    private ExecutorService _pool;

    public static TaskManager getInstance() {
        return sInstance;
    }

    /** threads: how many tasks run at once; 0 or less takes the default of 4. */
    public synchronized void init(int threads) {
        if (_pool == null) {
            _pool = Executors.newFixedThreadPool(threads > 0 ? threads : 4);
        }
    }

    public void addTask(final Task task) {
        synchronized (this) {
            init(0);
            task.setTaskManager(this);
            _tasks.add(task);
        }
        _pool.execute(new Runnable() {
            @Override
            public void run() {
                sCurrent.set(task);
                try {
                    task.run();
                } finally {
                    sCurrent.remove();
                    synchronized (TaskManager.this) {
                        _tasks.remove(task);
                    }
                }
            }
        });
    }

    public void delTask(int id) {
        Task current = sCurrent.get();
        List<Task> removed = new ArrayList<Task>();
        synchronized (this) {
            if (current != null && current.getTaskName() == id) {
                _tasks.remove(current);
                return;
            }
            for (int i = _tasks.size() - 1; i >= 0; i--) {
                if (_tasks.get(i).getTaskName() == id) {
                    removed.add(_tasks.remove(i));
                }
            }
        }
        for (Task task : removed) {
            if (task._nState != Task.STATE_COMPLETE) {
                task.cancelTask();
            }
        }
    }

    public void delAllTask() {
        List<Task> all;
        synchronized (this) {
            all = new ArrayList<Task>(_tasks);
            _tasks.clear();
        }
        for (Task task : all) {
            if (task._nState != Task.STATE_COMPLETE) {
                task.cancelTask();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Task> T findTask(int id) {
        for (Task task : _tasks) {
            if (task.getTaskName() == id) {
                return (T) task;
            }
        }
        return null;
    }
}
