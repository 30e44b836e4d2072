/*
 * Builds Xray JSON configurations around an outbound object supplied by the caller.
 * buildPingConfig produces a minimal config with that outbound and a direct fallback.
 * buildXrayJsonConfig adds a password-protected local SOCKS inbound, traffic statistics and
 * routing rules. buildXrayRunPayload extends that with DNS and per-user statistics, wraps the
 * config with a geodata directory and returns the result Base64-encoded. All three parse
 * outboundJson with JSONObject, so text that is not a JSON object throws JSONException.
 */
package cc.syvono.loude.core.vpn;

import android.util.Base64;

import androidx.compose.runtime.internal.StabilityInferred;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

@StabilityInferred(parameters = 1)
public final class LoudeConfig {
    public static final int $stable = 0;
    public static final LoudeConfig INSTANCE = new LoudeConfig();

    private LoudeConfig() {
    }

    /**
     * Returns a config with only a log section and two outbounds, the parsed outbound first and a
     * plain freedom outbound tagged "direct"; it includes no inbound and no routing.
     */
    public final String buildPingConfig(String outboundJson) throws JSONException {
        Intrinsics.checkNotNullParameter(outboundJson, "outboundJson");
        JSONObject outboundObj = new JSONObject(outboundJson);
        JSONObject directOutboundObj = new JSONObject().put("protocol", "freedom").put("tag", "direct");
        JSONObject configObj = new JSONObject();
        configObj.put("log", new JSONObject().put("loglevel", "warning"));
        configObj.put("outbounds", new JSONArray().put(outboundObj).put(directOutboundObj));
        String json = configObj.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    public final String buildXrayJsonConfig(String outboundJson, String socksUser, String socksPass) throws JSONException {
        Intrinsics.checkNotNullParameter(outboundJson, "outboundJson");
        Intrinsics.checkNotNullParameter(socksUser, "socksUser");
        Intrinsics.checkNotNullParameter(socksPass, "socksPass");
        JSONObject outboundObj = new JSONObject(outboundJson);
        // These credentials become the only account of the SOCKS inbound, so local clients must
        // authenticate with socksUser and socksPass.
        JSONObject accountObj = new JSONObject().put("user", socksUser).put("pass", socksPass);
        JSONObject endpointObj = new JSONObject();
        endpointObj.put("tag", "proxy");
        // The inbound listens on loopback port 10808 only, so it can be reached from this device
        // but not from the network.
        endpointObj.put("port", 10808);
        endpointObj.put("listen", "127.0.0.1");
        endpointObj.put("protocol", "socks");
        JSONObject socksSettingsObj = new JSONObject();
        socksSettingsObj.put("auth", "password");
        socksSettingsObj.put("accounts", new JSONArray().put(accountObj));
        socksSettingsObj.put("udp", true);
        socksSettingsObj.put("udpTimeout", 300);
        endpointObj.put("settings", socksSettingsObj);
        JSONObject directOutboundObj = new JSONObject();
        directOutboundObj.put("protocol", "freedom");
        directOutboundObj.put("tag", "direct");
        // UseIP makes the direct outbound resolve domain names to addresses before connecting.
        directOutboundObj.put("settings", new JSONObject().put("domainStrategy", "UseIP"));
        JSONObject blockOutboundObj = new JSONObject();
        blockOutboundObj.put("protocol", "blackhole");
        blockOutboundObj.put("tag", "block");
        JSONObject configObj = new JSONObject();
        configObj.put("log", new JSONObject().put("loglevel", "warning"));
        // An empty stats object turns on Xray's statistics counters, and the system policy below
        // selects outbound uplink and downlink totals.
        configObj.put("stats", new JSONObject());
        JSONObject policyObj = new JSONObject();
        JSONObject systemObj = new JSONObject();
        systemObj.put("statsOutboundUplink", true);
        systemObj.put("statsOutboundDownlink", true);
        policyObj.put("system", systemObj);
        configObj.put("policy", policyObj);
        configObj.put("inbounds", new JSONArray().put(endpointObj));
        // Order matters: the supplied outbound comes first, so it carries all traffic that no
        // routing rule matches, while the block outbound stays available to rules by its tag.
        configObj.put("outbounds", new JSONArray().put(outboundObj).put(directOutboundObj).put(blockOutboundObj));
        JSONObject routingObj = new JSONObject();
        // AsIs matches rules against the requested domain without resolving it first, so the geoip
        // rule only sees connections made to literal addresses.
        routingObj.put("domainStrategy", "AsIs");
        JSONArray rulesArray = new JSONArray();
        JSONObject geositeRuleObj = new JSONObject();
        geositeRuleObj.put("type", "field");
        geositeRuleObj.put("outboundTag", "direct");
        // These rules read the geosite and geoip data files, so those files must be present where
        // the core looks for them when this config runs.
        geositeRuleObj.put("domain", new JSONArray().put("geosite:cn").put("geosite:private"));
        rulesArray.put(geositeRuleObj);
        JSONObject geoipRuleObj = new JSONObject();
        geoipRuleObj.put("type", "field");
        geoipRuleObj.put("outboundTag", "direct");
        geoipRuleObj.put("ip", new JSONArray().put("geoip:private").put("geoip:cn"));
        rulesArray.put(geoipRuleObj);
        routingObj.put("rules", rulesArray);
        configObj.put("routing", routingObj);
        String json = configObj.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    /**
     * Differs from buildXrayJsonConfig by adding DNS servers, inbound and per-user statistics and
     * a port 53 rule, and by leaving geosite:private out of the domain rule.
     */
    public final String buildXrayRunPayload(String datDir, String outboundJson, String socksUser, String socksPass) throws JSONException {
        Intrinsics.checkNotNullParameter(datDir, "datDir");
        Intrinsics.checkNotNullParameter(outboundJson, "outboundJson");
        Intrinsics.checkNotNullParameter(socksUser, "socksUser");
        Intrinsics.checkNotNullParameter(socksPass, "socksPass");
        JSONObject outboundObj = new JSONObject(outboundJson);
        JSONObject accountObj = new JSONObject().put("user", socksUser).put("pass", socksPass);
        JSONObject endpointObj = new JSONObject();
        endpointObj.put("tag", "proxy");
        endpointObj.put("port", 10808);
        endpointObj.put("listen", "127.0.0.1");
        endpointObj.put("protocol", "socks");
        JSONObject socksSettingsObj = new JSONObject();
        socksSettingsObj.put("auth", "password");
        socksSettingsObj.put("accounts", new JSONArray().put(accountObj));
        socksSettingsObj.put("udp", true);
        socksSettingsObj.put("udpTimeout", 300);
        endpointObj.put("settings", socksSettingsObj);
        JSONObject directOutboundObj = new JSONObject();
        directOutboundObj.put("protocol", "freedom");
        directOutboundObj.put("tag", "direct");
        directOutboundObj.put("settings", new JSONObject().put("domainStrategy", "UseIP"));
        JSONObject blockOutboundObj = new JSONObject();
        blockOutboundObj.put("protocol", "blackhole");
        blockOutboundObj.put("tag", "block");
        JSONObject configObj = new JSONObject();
        configObj.put("log", new JSONObject().put("loglevel", "warning"));
        configObj.put("stats", new JSONObject());
        JSONObject dnsObj = new JSONObject();
        // Resolvers used by Xray's built-in DNS module.
        dnsObj.put("servers", new JSONArray().put("8.8.8.8").put("1.1.1.1"));
        configObj.put("dns", dnsObj);
        JSONObject policyObj = new JSONObject();
        JSONObject levelsObj = new JSONObject();
        JSONObject level0Obj = new JSONObject();
        level0Obj.put("statsUserUplink", true);
        level0Obj.put("statsUserDownlink", true);
        // Level 0 is the default user level, so per-user traffic counters are kept for the SOCKS
        // account.
        policyObj.put("levels", levelsObj.put("0", level0Obj));
        JSONObject systemObj = new JSONObject();
        systemObj.put("statsInboundUplink", true);
        systemObj.put("statsInboundDownlink", true);
        systemObj.put("statsOutboundUplink", true);
        systemObj.put("statsOutboundDownlink", true);
        policyObj.put("system", systemObj);
        configObj.put("policy", policyObj);
        configObj.put("inbounds", new JSONArray().put(endpointObj));
        configObj.put("outbounds", new JSONArray().put(outboundObj).put(directOutboundObj).put(blockOutboundObj));
        JSONObject routingObj = new JSONObject();
        routingObj.put("domainStrategy", "AsIs");
        JSONArray rulesArray = new JSONArray();
        JSONObject dnsRuleObj = new JSONObject();
        dnsRuleObj.put("type", "field");
        // Placed first so traffic on port 53 goes out directly before the geo rules are checked;
        // Xray stops at the first rule that matches.
        dnsRuleObj.put("port", "53");
        dnsRuleObj.put("outboundTag", "direct");
        rulesArray.put(dnsRuleObj);
        JSONObject geositeRuleObj = new JSONObject();
        geositeRuleObj.put("type", "field");
        geositeRuleObj.put("outboundTag", "direct");
        geositeRuleObj.put("domain", new JSONArray().put("geosite:cn"));
        rulesArray.put(geositeRuleObj);
        JSONObject geoipRuleObj = new JSONObject();
        geoipRuleObj.put("type", "field");
        geoipRuleObj.put("outboundTag", "direct");
        geoipRuleObj.put("ip", new JSONArray().put("geoip:private").put("geoip:cn"));
        rulesArray.put(geoipRuleObj);
        routingObj.put("rules", rulesArray);
        configObj.put("routing", routingObj);
        JSONObject payloadObj = new JSONObject();
        // datDir is the directory where the core reads geoip.dat and geosite.dat for the geo
        // rules.
        payloadObj.put("datDir", datDir);
        payloadObj.put("mphCachePath", "");
        // configJSON holds the config as an escaped string inside the payload, not as a nested
        // object.
        payloadObj.put("configJSON", configObj.toString());
        String json = payloadObj.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        byte[] jsonBytes = json.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(jsonBytes, "getBytes(...)");
        // NO_WRAP keeps the Base64 text on one line, with no newline inserted every 76 characters.
        String base64Encoded = Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
        Intrinsics.checkNotNullExpressionValue(base64Encoded, "encodeToString(...)");
        return base64Encoded;
    }
}
