/*
 * Carries one page of Standby results from the loader to whoever reads it: setters fill every
 * value, while only the task result, total hits and job list can be read back.
 */
package jp.co.obroto.hwsearch.model;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.TaskResult;

/**
 * One page of Standby ads as StandbyJobLoader reads it; the task result stays UNDEFINED until the
 * loader sets it.
 */
public class StandbyApiResult {

    /**
     * A reader can check this before trusting the counts and list, which otherwise keep their zero
     * and empty defaults.
     */
    private TaskResult taskResult = TaskResult.UNDEFINED;
    private int offset = 0;
    private int totalHits = 0;
    private int hits = 0;
    /**
     * Offset, hits and limit have setters only; nothing in this class reads them back.
     */
    private int limit = 0;
    /**
     * Starts empty, so a result whose jobs were never set still gives a list to iterate.
     */
    private ArrayList<StandbyJob> standbyJobs = new ArrayList<>();

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTotalHits(int totalHits) {
        this.totalHits = totalHits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setStandbyJobs(ArrayList<StandbyJob> standbyJobs) {
        this.standbyJobs = standbyJobs;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public int getTotalHits() {
        return totalHits;
    }

    public ArrayList<StandbyJob> getStandbyJobs() {
        return standbyJobs;
    }
}
