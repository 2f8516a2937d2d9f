// Stand-in for Lotame's com.lotame.android.CrowdControl (not served by any registry). There is no
// Lotame server: behaviour data is kept in memory, a send moves it to the sent list, and the
// audience answer is this client's profile with no audiences.
package com.lotame.android;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CrowdControl {

    public enum Protocol { HTTP, HTTPS }

    private final String mProfileId = UUID.randomUUID().toString();
    private final List<String[]> mPendingData = new ArrayList<>();
    private final List<String[]> mSentData = new ArrayList<>();

    /**
     * The client id and protocol are ignored here.
     */
    public CrowdControl(Context context, int clientId, Protocol protocol) {
    }

    public synchronized void add(String type, String value) {
        mPendingData.add(new String[]{type, value});
    }

    public synchronized void bcpAsync() {
        mSentData.addAll(mPendingData);
        mPendingData.clear();
    }

    /**
     * The timeout is ignored and no request is made, so the answer always lists no audiences.
     */
    public String getAudienceJSON(long timeout, TimeUnit timeUnit) throws IOException {
        return "{\"Profile\":{\"pid\":\"" + mProfileId + "\",\"Audiences\":{\"Audience\":[]}}}";
    }

    public synchronized List<String[]> getSentData() {
        return new ArrayList<>(mSentData);
    }
}
