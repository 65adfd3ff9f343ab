package com.prinolin.scrypto.network.amazon.api;

import java.util.concurrent.FutureTask;

import okhttp3.FormBody;
import okhttp3.Response;

/**
 * The online VeoMark check: a form POST to the online check server's "/veomark", whose reply is one
 * CSV line "STATUS,the mark's GIF in Base64", or empty for an unknown mark. Any status but 200 fails
 * the task, which the caller counts as no answer.
 */
public class VMFutureTask {

    public static FutureTask<String> createFutureTaskForVeoMarkServer(String zoneCode, double latitude, double longitude,
            int userId, int productId, int zoneId, String value, String username, String password, String deviceId,
            boolean isPublic) {
        FormBody.Builder form = SNFutureTask.newForm(zoneCode, latitude, longitude, userId, productId, zoneId, deviceId, isPublic);
        if (value != null) {
            form.add("value", value);
        }
        final FormBody body = form.build();
        final String authorization = SNFutureTask.authorization(username, password);
        return new FutureTask<>(() -> {
            try (Response response = SNFutureTask.post("/veomark", body, authorization)) {
                return response.body().string().trim();
            }
        });
    }
}
