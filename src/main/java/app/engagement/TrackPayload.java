/*
 * ValueMap subclass that forms the track section of an engagement event. Account, user, custom
 * event data and properties are stored as unmodifiable LinkedHashMap copies that keep key order,
 * while the other values are stored as given. Every setter returns this, so calls can be chained.
 * CustomEventData holds the custom event's name and property map.
 */
package app.engagement;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.Account;
import com.gainsight.px.mobile.GlobalContextData;
import com.gainsight.px.mobile.ScreenEventData;
import com.gainsight.px.mobile.User;
import com.gainsight.px.mobile.ValueMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrackPayload extends ValueMap {

    public TrackPayload() {
    }


    public TrackPayload(Map<String, Object> map) {
        super(map);
    }

    public TrackPayload setAccount(Account account) {
        IoUtils.assertNotNull(account, "account");
        // Taking a copy means later changes to the account map do not alter the payload; the copy
        // is shallow, so nested values are still shared.
        super.putValue("account", Collections.unmodifiableMap(new LinkedHashMap<>(account)));
        return this;
    }

    public TrackPayload putValueChained(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    public TrackPayload setCustomEventData(CustomEventData customEventData) {
        IoUtils.assertNotNull(customEventData, "customEventData");
        super.putValue("customEventData", Collections.unmodifiableMap(new LinkedHashMap<>(customEventData)));
        return this;
    }

    public TrackPayload setEngagementTracking(ValueMap valueMap) {
        IoUtils.assertNotNull(valueMap, "engagementTrackingData");
        super.putValue("engagementTracking", valueMap);
        return this;
    }

    public TrackPayload setGlobalContextData(GlobalContextData globalContextData) {
        IoUtils.assertNotNull(globalContextData, "globalContextData");
        super.putValue("globalContextData", globalContextData);
        return this;
    }


    public TrackPayload setPreviousBuild(int build) {
        // The build number is stored as a string; e.g. 42 becomes "42".
        super.putValue("previousBuild", String.valueOf(build));
        return this;
    }

    public TrackPayload setPreviousVersion(String version) {
        super.putValue("previousVersion", version);
        return this;
    }

    public TrackPayload setScreenEventData(ScreenEventData screenEventData) {
        IoUtils.assertNotNull(screenEventData, "screenEventData");
        super.putValue("screenEventData", screenEventData);
        return this;
    }


    public TrackPayload setUser(User user) {
        IoUtils.assertNotNull(user, "user");
        // Copy the first "email" key (any case) to "usem" unless "usem" is already set
        String email = null;
        if (!user.containsKey("usem")) {
            Iterator<String> it = user.keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String next = it.next();
                if ("email".equalsIgnoreCase(next)) {
                    email = user.getString(next);
                    break;
                }
            }
        }
        // The usem entry goes into a copy, so the caller's User map is left unchanged.
        Map<String, Object> copy = new LinkedHashMap<>(user);
        if (email != null) {
            copy.put("usem", email);
        }
        super.putValue("user", Collections.unmodifiableMap(copy));
        return this;
    }

    @Override
    public ValueMap putValue(String key, Object value) {
        // Overridden so the returned map is this payload, keeping chained calls on the same
        // object.
        super.putValue(key, value);
        return this;
    }


    public static class CustomEventData extends ValueMap {

        public CustomEventData() {
        }

        public CustomEventData(Map<String, Object> map) {
            super(map);
        }

        public CustomEventData putName(String name) {
            super.putValue("name", name);
            return this;
        }

        /**
         * A null map fails assertNotNull; otherwise an unmodifiable copy is stored, so later
         * changes to the caller's map do not show up in the event.
         */
        public CustomEventData putProperties(Map<String, Object> map) {
            IoUtils.assertNotNull(map, "properties");
            super.putValue("properties", Collections.unmodifiableMap(new LinkedHashMap<>(map)));
            return this;
        }

        @Override
        public ValueMap putValue(String key, Object value) {
            super.putValue(key, value);
            return this;
        }
    }
}
