// Stand-in for Branch's Branch: reads the deep link it is given locally (its query parameters become the referring parameters) and never touches the network.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * The listener is called later on the main thread (never from inside this call) with the link's
     * query parameters, e.g. ...?name=Local&d=localhost:8443 gives {"name":"Local","d":"localhost:8443"};
     * with no link (or no query) they are an empty JSONObject. The error is null unless the link can't be read.
     */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException | RuntimeException e) {
            params = new JSONObject();
            error = new BranchError("Trouble reading the link: " + e.getMessage());
        }
        final JSONObject referringParams = params;
        final BranchError branchError = error;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(referringParams, branchError);
                }
            });
        }
        return true;
    }
}
