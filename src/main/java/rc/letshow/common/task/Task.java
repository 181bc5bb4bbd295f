/*
 * Base unit of background work. run() lowers the thread priority to background and moves the state
 * from idle to running to complete around the subclass's doTask(). It then removes the task from
 * its TaskManager by id. A task cancelled before run starts does nothing; a cancel during doTask
 * only changes the state, which complete then overwrites.
 */
package rc.letshow.common.task;

public class Task implements Runnable {
    public static final int      TASK_ANONYMOUSE=0;
    public static final int      STATE_IDLE=0;
    public static final int      STATE_RUNNING=1;
    public static final int      STATE_COMPLETE=2;
    public static final int      STATE_CANCEL=3;

    /**
     * Shared by every instance and incremented once per anonymous task.
     */
    static int    ANONIMOUSE_ID = 0;

    protected int       _nState=STATE_IDLE;
    protected int  _strTaskName;
    protected TaskManager   _taskMgr=null;


    // Anonymous tasks get negative ids
    public Task(){
        ANONIMOUSE_ID++;
        // TASK_ANONYMOUSE is 0, so the first anonymous task gets -1, the second -2, and so on.
        _strTaskName=TASK_ANONYMOUSE-ANONIMOUSE_ID;
    }

    public Task(int strTaskName){
        // Rejecting 0 and negatives keeps named ids apart from anonymous ones.
        if(strTaskName<=0){
            throw new RuntimeException("task id must more than 0!");
        }
        _strTaskName=strTaskName;
    }
    public TaskManager getTaskManager() {
        return _taskMgr;
    }
    public void setTaskManager(TaskManager value) {
        _taskMgr = value;
    }
    public int getTaskName(){
        return _strTaskName;
    }

    public void cancelTask(){
        _nState = STATE_CANCEL;
    }

    public boolean isIdle(){
        return _nState == STATE_IDLE;
    }
    public boolean isCancel(){
        return _nState == STATE_CANCEL;
    }
    public boolean isRunning(){
        return _nState == STATE_RUNNING;
    }
    @Override
    public void run() {
        if( !isCancel() ){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            _nState=STATE_RUNNING;
            doTask();
            // Set to complete even if cancelTask ran during doTask.
            _nState=STATE_COMPLETE;

            if(_taskMgr!=null){
                // Removal happens by id, only after doTask returns.
                _taskMgr.delTask(_strTaskName);
            }
        }
    }
    protected void doTask(){
    }

}
