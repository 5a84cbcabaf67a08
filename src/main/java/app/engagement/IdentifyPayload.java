/*
 * Identify event that carries user details, account details or both. The builder rejects the case
 * where both are missing, and the constructor puts whichever are present into a single track
 * payload.
 */
package app.engagement;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.Account;
import com.gainsight.px.mobile.User;

import java.util.Date;
import java.util.Map;

public class IdentifyPayload extends EngagementEvent {

    public IdentifyPayload(String productKey, Date timestamp, Map<String, Object> options, String sessionId, String visitorId,
                    String gainsightId, User userDetails, Account accountDetails, boolean internal) {
        super(PayloadType.IDENTIFY, productKey, timestamp, options, sessionId, visitorId, gainsightId, internal);
        // Stays null when both details are null, so the event then gets no track payload. Through
        // the builder this cannot happen, since create throws first.
        TrackPayload combined = null;
        if (userDetails != null) {
            combined = new TrackPayload();
            combined.setUser(userDetails);
        }
        if (accountDetails != null) {
            if (combined == null) {
                combined = new TrackPayload();
            }
            combined.setAccount(accountDetails);
        }

        setTrackPayload(combined);
    }

    @Override
    public String toString() {
        // The id is read from the "aptrinsicId" key, not from a field named after gainsightId.
        return "IdentifyPayload{\"gainsightId=\"" + getString("aptrinsicId") + "\"}";
    }

    public static class IdentifyPayloadBuilder extends PayloadBuilder {
        public User user;
        public Account account;

        @Override
        public PayloadBuilder self() {
            return this;
        }

        @Override
        public EngagementEvent create(String productKey, Date timestamp, Map options, String sessionId, String visitorId, String gainsightId, boolean internal) {
            // Both must be null or empty to fail. A user alone or an account alone passes, and the
            // missing side is simply left out.
            if (IoUtils.isNullOrEmpty(user) && IoUtils.isNullOrEmpty(account)) {
                throw new NullPointerException("either user or account are required");
            }
            return new IdentifyPayload(productKey, timestamp, options, sessionId, visitorId, gainsightId, user, account, internal);
        }

    }

}
