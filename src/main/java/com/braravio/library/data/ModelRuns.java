/*
 * Carries one model run's name, id, start and end times in UTC and local form, and its time step.
 * It is filled through setters and kept in the run list of a Models.
 */
package com.braravio.library.data;

/**
 * One run of a forecast model. Times are text as the server sends them; the run id is kept as a
 * number and read back as text.
 */
public class ModelRuns {

    private String endTimeLocal, endTimeUtc, modelRunName, modelRunTimeUtc, startTimeUtc, startTimeLocal;

    /**
     * Both default to 0 until set, so a run never given an id reads back as "0".
     */
    private int modelRunId, timeStep;

    public void setEndTimeLocal(String endTimeLocal) {
        this.endTimeLocal = endTimeLocal;
    }

    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    public void setEndTimeUtc(String endTimeUtc) {
        this.endTimeUtc = endTimeUtc;
    }

    public String getModelRunId() {
        // Turns the int into text for callers that want the id as a string: an id of 42 comes back
        // as "42".
        return String.valueOf(modelRunId);
    }

    public void setModelRunId(int modelRunId) {
        this.modelRunId = modelRunId;
    }

    public String getModelRunName() {
        return modelRunName;
    }

    public void setModelRunName(String modelRunName) {
        this.modelRunName = modelRunName;
    }

    public void setModelRunTimeUtc(String modelRunTimeUtc) {
        this.modelRunTimeUtc = modelRunTimeUtc;
    }

    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    public void setStartTimeUtc(String startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    public void setStartTimeLocal(String startTimeLocal) {
        this.startTimeLocal = startTimeLocal;
    }

    /** Hours between two steps of the run. */
    public int getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }
}
