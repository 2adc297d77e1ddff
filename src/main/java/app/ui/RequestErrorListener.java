package app.ui;

import tv.ixvebex.InternalActivity;

import x1.p;

/** Error listener for the request queued by InternalActivity */
public final class RequestErrorListener implements p.a_2 {

    public final InternalActivity activity;

    public RequestErrorListener(InternalActivity activity) {
        this.activity = activity;
    }

}
