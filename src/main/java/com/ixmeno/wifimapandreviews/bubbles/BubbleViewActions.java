/*
 * Turns one server action JSON object into a typed bubble item. getItem picks the subclass from
 * the numeric "type" field: 1 is a speed test, 2 a review and 3 a network, while any other value
 * or a missing field yields null. updateByData then fills the shared ActionBase fields before each
 * subclass reads its own values from the same "data" object. Consumers dispatch on the final type
 * field or on the subclass.
 */
package com.ixmeno.wifimapandreviews.bubbles;

import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.wifimapandreviews.model.Point;

import org.json.JSONObject;

public class BubbleViewActions {


    public static ActionBase getItem(JSONObject jsonObject) {
        ActionBase item = null;
        if (jsonObject != null && jsonObject.has("type")) {
            int type = jsonObject.optInt("type", 0);
            if (1 == type) item = new ActionSpeedtest();
            else if (2 == type) item = new ActionReviewAdded();
            else if (3 == type) item = new ActionNetworkAdded();

            if (item != null)
                item.updateByData(jsonObject);
        }
        return item;
    }

    enum Types {
        /**
         * Order matters: the adapter uses the ordinal as RecyclerView view type and maps it back
         * with values().
         */
        TYPE_NETWORK, TYPE_REVIEW, TYPE_SPEED;

        public String getName() {
            switch (this) {
                case TYPE_NETWORK:  return "net";
                case TYPE_REVIEW:   return "review";
                case TYPE_SPEED:    return "speed";
                default:            return "none";
            }
        }
    }

    /**
     * Fields are package-private and written only by updateByData; loc and netID stay null when
     * the object has no "data".
     */
    abstract static class ActionBase {
        LatLng loc;
        long ts;
        final Types type;
        Point.NetID netID;
        Point.EPointSpotType spottype = Point.EPointSpotType.PST_UNKNOWN;

        private ActionBase(Types type) {
            this.type = type;
        }

        public void updateByData(JSONObject jsonObject) {
            if (null != jsonObject) {
                if (jsonObject.has("data")) {
                    JSONObject oData = jsonObject.optJSONObject("data");
                    if (oData != null && oData.has("point")) {
                        netID = new Point.NetID().parseJson(oData.optJSONObject("point"));
                    }
                    // Top-level y and x give latitude and longitude, and a missing one reads as
                    // NaN through optDouble. Coordinates inside "data", when present, replace
                    // these.
                    LatLng defLoc = new LatLng(jsonObject.optDouble("y"), jsonObject.optDouble("x"));
                    loc = defLoc;

                    if (oData != null && oData.has("profile")) {
                        JSONObject ooData = oData.optJSONObject("profile");
                        if (ooData != null && ooData.has("wifi rate")) {
                            int rate = ooData.optInt("spot type");
                            Point.EPointSpotType[] spotTypes = Point.EPointSpotType.values();
                            // The number indexes the enum directly, so anything outside its range
                            // falls back to PST_UNKNOWN.
                            spottype = (rate >= 0 && rate < spotTypes.length)
                                    ? spotTypes[rate] : Point.EPointSpotType.PST_UNKNOWN;
                        }
                    }
                    if (oData != null && oData.has("x")) {
                        loc = new LatLng(oData.optDouble("y"), oData.optDouble("x"));
                     }

                }
                // ts is read even without "data" and becomes 0 when absent; ActionsFetchRunnable
                // carries it into the next request.
                ts = jsonObject.optLong("ts");
            }
        }

    }

    public static class ActionSpeedtest extends ActionBase {
        public long speed;

        public ActionSpeedtest() {
            super(Types.TYPE_SPEED);
        }

        @Override
        public void updateByData(JSONObject jsonObject) {
            super.updateByData(jsonObject);
            if (null != jsonObject) {
                if (jsonObject.has("data")) {
                    JSONObject oData = jsonObject.optJSONObject("data");
                    if (oData != null && oData.has("speed"))
                        speed = oData.optInt("speed") * 1000;
                }
            }
        }
    }

    public static class ActionReviewAdded extends ActionBase {
        public int rate;

        public ActionReviewAdded() {
            super(Types.TYPE_REVIEW);
        }

        @Override
        public void updateByData(JSONObject jsonObject) {
            super.updateByData(jsonObject);
            if (null != jsonObject) {
                if (jsonObject.has("data")) {
                    JSONObject oData = jsonObject.optJSONObject("data");
                    if (oData != null && oData.has("profile")) {
                        JSONObject ooData = oData.optJSONObject("profile");
                        if (ooData != null && ooData.has("wifi rate"))
                            rate = ooData.optInt("wifi rate");
                    }
                }
            }
        }
    }

    public static class ActionNetworkAdded extends ActionBase {

        public ActionNetworkAdded() {
            super(Types.TYPE_NETWORK);
        }

        @Override
        public void updateByData(JSONObject jsonObject) {
            super.updateByData(jsonObject);

        }
    }
}
