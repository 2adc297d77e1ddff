package app.ui;

import tv.ixvebex.InternalActivity;

import x1.p;

/** Response listener for the request queued by InternalActivity */
public final class RequestSuccessListener implements p.b_2<String> {

    public final InternalActivity activity;

    public RequestSuccessListener(InternalActivity activity) {
        this.activity = activity;
    }

}
