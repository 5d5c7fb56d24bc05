/*
 * Parses the alert-definition JSON in two passes. validateJsonFormat checks required fields and
 * rule types without changing anything. buildDataFromAlertsJson then clears the static model lists
 * and rebuilds beacons, regions, beacon–region pairs and alerts, in that order, because regions
 * look up beacons by id and rules look up regions by id. Global algorithm parameters and the
 * analytics flag are stored along the way. Dates are read in UTC to the minute.
 */
package com.telmeno.naomicroservice.helpers;

import com.telmeno.naomicroservice.models.Beacon;
import com.telmeno.naomicroservice.models.BeaconRegion;
import com.telmeno.naomicroservice.models.BeaconRegionPair;
import com.telmeno.naomicroservice.models.EnterExitRule;
import com.telmeno.naomicroservice.models.GlobalAlgoParams;
import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.ProximityRule;
import com.telmeno.naomicroservice.models.Rule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The alert definitions:
 * {"analyticsEnabled": bool, "params": {GlobalAlgoParams' values},
 *  "beacons": [{"id", "babid", "uuid", "mac", "name", "label"}],
 *  "regions": [{"id", "siteId", "name", "beacons": [beacon ids]}],
 *  "alerts": [{"id", "name", "content", "startDate", "endDate" (UTC "yyyy-MM-dd HH:mm", optional),
 *              "forAnalytics", "rules": [{"type", "region" (region id; none for every region)}]}]}
 * Rule types: EnterRule, ExitRule, NearRule, LeavingNearRule.
 */
public class JsonHelper
{
    /**
     * Matched exactly. buildDataFromAlertsJson later splits the types by their "NearRule" suffix
     * into proximity rules or enter/exit rules.
     */
    private static final List<String> RULE_TYPES = Arrays.asList("EnterRule", "ExitRule", "NearRule", "LeavingNearRule");

    /**
     * Checks that beacon and region ids, babids, names and rule lists are present and typed, that
     * dates parse and that each rule type is known. A rule's region, a region's beacon ids and
     * optional fields are not checked. Any failure returns false instead of throwing.
     */
    public static boolean validateJsonFormat(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray beacons = root.getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                beacons.getJSONObject(i).getInt("id");
                beacons.getJSONObject(i).getInt("babid");
            }
            JSONArray regions = root.getJSONArray("regions");
            for (int i = 0; i < regions.length(); i++) {
                regions.getJSONObject(i).getInt("id");
                regions.getJSONObject(i).getString("name");
            }
            JSONArray alerts = root.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                alert.getInt("id");
                alert.getString("name");
                date(alert, "startDate");
                date(alert, "endDate");
                JSONArray rules = alert.getJSONArray("rules");
                for (int j = 0; j < rules.length(); j++) {
                    // A rule type outside the list, for example "StayRule", fails validation even
                    // though the JSON itself parses.
                    if (!RULE_TYPES.contains(rules.getJSONObject(j).getString("type"))) return false;
                }
            }
            return true;
        }
        catch (JSONException | ParseException e) {
            return false;
        }
    }

    /**
     * Builds the beacons, regions and alerts, replacing those of a previous load. The JSON must
     * have passed validateJsonFormat.
     */
    public static void buildDataFromAlertsJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // Everything is cleared before any array is read, so the previous load is gone even if
            // parsing fails later; validating first keeps a bad document from getting this far.
            NaoAlert.list.clear();
            Beacon.list.clear();
            Beacon.seen.clear();
            BeaconRegion.list.clear();
            BeaconRegionPair.regionsMap.clear();

            JSONObject params = root.optJSONObject("params");
            // A missing params object is replaced by an empty one, so GlobalAlgoParams always
            // receives an object rather than null.
            GlobalAlgoParams.instance().load(params != null ? params : new JSONObject());
            // A missing analyticsEnabled is stored as "false", which areAnalyticsEnabled then
            // reads as disabled.
            PrefHelper.instance().put("[analytics]enabled", String.valueOf(root.optBoolean("analyticsEnabled")));

            JSONArray beacons = root.getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject beaconObject = beacons.getJSONObject(i);
                // The new Beacon is not kept here; Beacon.findById below is what reaches it later
                // by id.
                new Beacon(beaconObject.getInt("id"), beaconObject.optString("uuid", null), beaconObject.getInt("babid"), beaconObject.optString("mac", null),
                        beaconObject.optString("name", null), beaconObject.optString("label", null));
            }
            JSONArray regions = root.getJSONArray("regions");
            for (int i = 0; i < regions.length(); i++) {
                JSONObject regionObject = regions.getJSONObject(i);
                BeaconRegion region = new BeaconRegion(regionObject.getInt("id"), regionObject.optInt("siteId"), regionObject.getString("name"));
                JSONArray ids = regionObject.optJSONArray("beacons");
                for (int j = 0; ids != null && j < ids.length(); j++) {
                    Beacon beacon = Beacon.findById(ids.getInt(j));
                    // Beacon ids that match no beacon are skipped without notice, so a region can
                    // end up with fewer listed beacons, or none.
                    if (beacon != null) new BeaconRegionPair(beacon, region);
                }
            }
            JSONArray alerts = root.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alertObject = alerts.getJSONObject(i);
                List<Rule> rules = new ArrayList<Rule>();
                JSONArray ruleList = alertObject.getJSONArray("rules");
                for (int j = 0; j < ruleList.length(); j++) {
                    JSONObject ruleObject = ruleList.getJSONObject(j);
                    String type = ruleObject.getString("type");
                    // A rule without "region" gets null, which stands for every region.
                    BeaconRegion region = ruleObject.has("region") ? BeaconRegion.findById(ruleObject.getInt("region")) : null;
                    // "NearRule" and "LeavingNearRule" become a ProximityRule, while "EnterRule"
                    // and "ExitRule" become an EnterExitRule; the type string is passed on so the
                    // rule can tell the two apart.
                    rules.add(type.endsWith("NearRule") ? new ProximityRule(type, region) : new EnterExitRule(type, region));
                }
                // Missing content becomes an empty string and missing dates become null.
                NaoAlert alert = new NaoAlert(alertObject.getInt("id"), alertObject.getString("name"), alertObject.optString("content", ""), rules,
                        date(alertObject, "startDate"), date(alertObject, "endDate"));
                alert.setForAnalytics(alertObject.optBoolean("forAnalytics"));
            }
        }
        catch (JSONException | ParseException e) {
            // Parse failures surface as an unchecked IllegalArgumentException, so callers need not
            // declare anything.
            throw new IllegalArgumentException("alert definitions not validated", e);
        }
    }

    private static Date date(JSONObject object, String name) throws ParseException {
        // isNull is true both for an absent key and for JSON null, so either one gives no date.
        if (object.isNull(name)) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Fixing the zone to UTC makes the same string give the same instant on every device;
        // parse reads only the leading pattern and ignores any trailing text.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(object.optString(name));
    }
}
