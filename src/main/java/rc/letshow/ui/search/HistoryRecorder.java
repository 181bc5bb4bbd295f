/*
 * Keeps up to 20 recent search commands, newest first in memory, and saves them to a private app
 * file that holds them oldest first, one per line. Call createInstance once before getInstance,
 * and call getRecords to load the file before record, or size and duplicate checks see an empty
 * list. record only edits the in-memory list and sets flags. commit then either appends the queued
 * new lines or rewrites the whole file. clearHistory resets memory, flags and file together.
 */
package rc.letshow.ui.search;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;

public class HistoryRecorder {
    /**
     * Once the list reaches this size, record drops the oldest entry for each new command and
     * marks the list for a full rewrite.
     */
    private static final int MAX_RECORDS = 20;
    private static final String FILE_NAME = "history.dat";
    private static final String TAG = "HistoryRecorder";
    private static HistoryRecorder mInstance;

    private Context mAppContext;
    private final List<String> mHistoryList = new ArrayList<String>();
    /**
     * Lines waiting to be appended by commit, each already ending in a newline; this only works
     * while no full rewrite is pending.
     */
    private final List<String> mNewCommandList = new ArrayList<String>();
    /**
     * Set when an existing entry moved to the front; the file order is then out of date, so commit
     * must rewrite the file.
     */
    private boolean mIsChanged;
    private boolean mIsOverflow;

    private HistoryRecorder(Context context){
        mAppContext = context.getApplicationContext();
    }

    public static void createInstance(Context context){
        mInstance = new HistoryRecorder(context);
    }

    public static HistoryRecorder getInstance(){
        return mInstance;
    }

    public void clearHistory(){
        mIsOverflow = false;
        mIsChanged = false;
        if (!mNewCommandList.isEmpty()) {
            mNewCommandList.clear();
        }
        if (!mHistoryList.isEmpty()) {
            mHistoryList.clear();
        }
        File file = new File(mAppContext.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Example under capacity: with [b,a] and no pending rewrite, record("c") gives [c,b,a] and
     * queues "c\n"; commit appends it to file lines a,b, which reads back as c,b,a. At 20 entries
     * a new command removes index 19, the oldest, before inserting at 0.
     */
    public synchronized void record(String command){
        if (mHistoryList.size() >= MAX_RECORDS) {
            mIsOverflow = true;
            if (mHistoryList.contains(command)) {
                mHistoryList.remove(command);
                mHistoryList.add(0, command);
            } else {
                mHistoryList.remove(mHistoryList.size() - 1);
                mHistoryList.add(0, command);
            }
        } else {
            if (mHistoryList.contains(command)) {
                // Appending can't express a moved line, so queued appends are dropped; the full
                // rewrite set below writes them anyway.
                if (!mNewCommandList.isEmpty()) {
                    mNewCommandList.clear();
                }
                mHistoryList.remove(command);
                mHistoryList.add(0, command);
                mIsChanged= true;
            } else if (mIsChanged) {
                mHistoryList.add(0, command);
            } else {
                mHistoryList.add(0, command);
                String newCommand = command + "\n";
                mNewCommandList.add(newCommand);
            }
        }
    }

    public boolean isChange() {
        return(mIsOverflow||mIsChanged||!mNewCommandList.isEmpty());
    }

    public void commit(){
        FileWriter out = null;
        BufferedWriter writer = null;

        File file = new File(mAppContext.getFilesDir(), FILE_NAME);
        try {
            LogUtil.d(TAG, "commit:" + mIsChanged + "," + mIsOverflow);
            // Full rewrite: walks the list from its last index down, so the file ends up oldest
            // first, matching what getRecords reverses.
            if (mIsOverflow || mIsChanged) {
                mIsOverflow = false;
                mIsChanged = false;
                out = new FileWriter(file, false);
                writer = new BufferedWriter(out);
                final int size = mHistoryList.size();
                for (int i = size - 1; i >= 0; i--) {
                    String command = mHistoryList.get(i);
                    command = command + "\n";
                    writer.write(command);
                    writer.flush();
                }
            } else {
                // Nothing moved and nothing queued, so the file is left untouched.
                if (mNewCommandList.size() == 0) {
                    return;
                }
                out = new FileWriter(file, true);
                writer = new BufferedWriter(out);
                for (String command : mNewCommandList) {
                    writer.write(command);
                    writer.flush();
                }
                mNewCommandList.clear();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reads the history file, which stores the oldest record first; the
     * returned list has the most recent record first.
     */
    public List<String> getRecords() {
        File file = new File(mAppContext.getFilesDir(), FILE_NAME);
        FileReader in = null;
        BufferedReader reader = null;
        // Any unsaved in-memory entries are replaced by the file contents. The list returned is
        // this same field, so later record calls change it.
        this.mHistoryList.clear();
        try {
            if (!file.exists()) {
                // A missing file gives an empty history and creates an empty file for later
                // commits.
                file.createNewFile();
            } else {
                in = new FileReader(file);
                reader = new BufferedReader(in);
                String commandName = reader.readLine();
                while (commandName != null) {
                    this.mHistoryList.add(0, commandName);
                    commandName = reader.readLine();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        }
        return this.mHistoryList;
    }
}
