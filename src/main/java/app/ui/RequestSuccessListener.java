/*
 * Volley success callback for InternalActivity. It parses the body into the activity's response
 * field and then calls startPlayback. A body that is not valid JSON clears useApi instead, which
 * makes handleResponse show its error dialog.
 */
package app.ui;

import tv.ixvebex.InternalActivity;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Response listener for the request queued by InternalActivity */
public final class RequestSuccessListener implements Response.Listener<String> {

    public final InternalActivity activity;

    public RequestSuccessListener(InternalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String body) {
        try {
            activity.response = new JSONObject(body);
        } catch (JSONException e) {
            activity.useApi = false;
        }
        InternalActivity.startPlayback(activity);
    }
}
