/*
 * Volley error callback for InternalActivity. It clears the activity's useApi flag before calling
 * startPlayback, so handleResponse shows the error dialog instead of reading a response.
 */
package app.ui;

import tv.ixvebex.InternalActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** Error listener for the request queued by InternalActivity */
public final class RequestErrorListener implements Response.ErrorListener {

    public final InternalActivity activity;

    public RequestErrorListener(InternalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.useApi = false;
        InternalActivity.startPlayback(activity);
    }
}
