// Stand-in for the AEVI print API's PrintJob: the state of a job the printer service took.
package com.telbelia.print.model;

public class PrintJob {

    public enum State {
        PRINTED,
        FAILED
    }

    private final State state;

    public PrintJob(State state) {
        this.state = state;
    }

    public State getPrintJobState() {
        return state;
    }
}
