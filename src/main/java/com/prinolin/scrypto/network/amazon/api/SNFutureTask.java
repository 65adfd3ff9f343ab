package com.prinolin.scrypto.network.amazon.api;

import app.net.task.HttpRequestCallable;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * The online serial/part number check: a form POST to the online check server's "/serial", whose
 * reply is "true" or "false". Any other status fails the task, which the caller counts as no answer.
 */
public class SNFutureTask {

    public static FutureTask<Boolean> createFutureTaskForSerialNumber(String zoneCode, double latitude, double longitude,
            int userId, int productId, int zoneId, String serialNumber, String partNumber, String username,
            String password, String deviceId, boolean isPublic) {
        FormBody.Builder form = newForm(zoneCode, latitude, longitude, userId, productId, zoneId, deviceId, isPublic);
        if (serialNumber != null) {
            form.add("serial_number", serialNumber);
        }
        if (partNumber != null) {
            form.add("part_number", partNumber);
        }
        final FormBody body = form.build();
        final String authorization = authorization(username, password);
        return new FutureTask<>(() -> {
            try (Response response = post("/serial", body, authorization)) {
                return Boolean.valueOf(response.body().string().trim().equalsIgnoreCase("true"));
            }
        });
    }

    /**
     * The fields both online checks send; a null zone code is left out.
     */
    static FormBody.Builder newForm(String zoneCode, double latitude, double longitude, int userId, int productId,
            int zoneId, String deviceId, boolean isPublic) {
        FormBody.Builder form = new FormBody.Builder();
        if (zoneCode != null) {
            form.add("zone_code", zoneCode);
        }
        form.add("latitude", "" + latitude);
        form.add("longitude", "" + longitude);
        form.add("user_id", "" + userId);
        form.add("product_id", "" + productId);
        form.add("zone_id", "" + zoneId);
        if (deviceId != null) {
            form.add("device_no", deviceId);
        }
        form.add("public", "" + isPublic);
        return form;
    }

    /**
     * Basic credentials when there is a user name, otherwise none.
     */
    static String authorization(String username, String password) {
        return username == null ? null : Credentials.basic(username.trim(), password == null ? "" : password);
    }

    /**
     * Posts to the online check server (its URL is a setting) and returns the 200 response, which the
     * caller closes.
     */
    static Response post(String path, FormBody body, String authorization) throws IOException {
        HttpUrl url = HttpUrl.get(ConfigurationManagerBase.getOnlineCheckServerUrl() + path);
        Response response = new HttpRequestCallable(body, url, authorization).call();
        if (response.code() != 200) {
            response.close();
            throw new IOException("Online check " + path + " failed: HTTP " + response.code());
        }
        return response;
    }
}
