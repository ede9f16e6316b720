/*
 * Fetches a member profile on a background thread using the client id and access token, then
 * reports the outcome on the main thread. doInBackground requests the profile path under the base
 * URL passed to execute and returns either a PaycoMemberProfile or a PaycoLoginError as a plain
 * Object. onPostExecute tells the two apart by type and calls the matching listener method.
 * makeProfile moves the known keys out of a copy of the member map into builder fields and passes
 * whatever remains as extra data.
 */
package com.pridalio.android.paycologin.api.task;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;
import com.pridalio.android.paycologin.OnMemberProfileListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.user.PaycoMemberProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * access token으로 회원 프로필을 조회해 {@link PaycoMemberProfile}로 만들어 listener에 전달한다.
 * execute의 인자는 API gateway의 base URL이다.
 */
public class MemberProfileTask extends AsyncTask<String, Void, Object> {
    private static final String TAG = MemberProfileTask.class.getSimpleName();
    /**
     * returnCode arrives as a string, and only exactly "0" counts as success.
     */
    private static final String SUCCESS = "0";
    private static final String AGREED_FIELDS = "agreedFields";

    private final String clientId;
    private final String accessToken;
    private final OnMemberProfileListener listener;

    public MemberProfileTask(String clientId, String accessToken, OnMemberProfileListener listener) {
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    /**
     * 회원 프로필 API 응답.
     */
    static class MemberProfileResponse {
        @SerializedName("returnCode")
        String returnCode;

        @SerializedName("message")
        String message;

        @SerializedName("data")
        Data data;
    }

    static class Data {
        @SerializedName("member")
        Map<String, Object> member;
    }

    /**
     * @return 성공하면 {@link PaycoMemberProfile}, 실패하면 {@link PaycoLoginError}
     */
    @Override
    protected Object doInBackground(String... baseUrls) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("client_id", clientId);
        params.put("access_token", accessToken);
        try {
            // Only baseUrls[0] is read. If execute gets no argument, the index fails inside the
            // try and ends as error -1.
            MemberProfileResponse response = HttpExecutor.executeForModel("GET", baseUrls[0]
                    + UrlManager.buildPath(UrlManager.BASE_PATH_PAYCO, UrlManager.PATH_MEMBER, "profile")
                    , params, MemberProfileResponse.class);
            if (response == null) {
                return makeError(-1, "Member profile response is empty.");
            }
            // A success code with no data or no member still fails. parseCode turns the returned
            // code into the error code, so "401" gives 401, while null or a non-numeric code gives
            // -1.
            if (!SUCCESS.equals(response.returnCode) || response.data == null || response.data.member == null) {
                return makeError(parseCode(response.returnCode), response.message);
            }
            return makeProfile(response.data.member);
        } catch (Exception e) {
            Logger.e(TAG, "member profile request failed: " + e.getMessage(), e);
            // Any exception from the request or from parsing becomes error -1, carrying the
            // exception message.
            return makeError(-1, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof PaycoMemberProfile) {
            listener.onMemberProfile((PaycoMemberProfile) result);
        } else {
            // doInBackground returns only a profile or a PaycoLoginError, so anything that is not
            // a profile can be cast here.
            listener.onFail((PaycoLoginError) result);
        }
    }

    private static PaycoMemberProfile makeProfile(Map<String, Object> member) {
        // The map is copied so that removing the known keys leaves the response untouched. For
        // example, a member with an id, a name and one unknown key ends with only the unknown key
        // as extra data.
        Map<String, Object> extraData = new HashMap<>(member);
        PaycoMemberProfile.Builder builder = new PaycoMemberProfile.Builder(take(extraData, PaycoMemberProfile.ID_NO))
                .setEmail(take(extraData, PaycoMemberProfile.EMAIL))
                .setMaskedEmail(take(extraData, PaycoMemberProfile.MASKED_EMAIL))
                .setMobile(take(extraData, PaycoMemberProfile.MOBILE))
                .setMaskedMobile(take(extraData, PaycoMemberProfile.MASKED_MOBILE))
                .setName(take(extraData, PaycoMemberProfile.NAME))
                .setGenderCode(take(extraData, PaycoMemberProfile.GENDER_CODE))
                .setBirthday(take(extraData, PaycoMemberProfile.BIRTHDAY))
                .setAgeGroup(take(extraData, PaycoMemberProfile.AGE_GROUP));
        // agreedFields is used only when it is a List. Each element becomes its string form and
        // duplicates collapse in the Set. A value of any other type is still removed but is never
        // set on the builder.
        Object agreedFields = extraData.remove(AGREED_FIELDS);
        if (agreedFields instanceof List) {
            Set<String> fields = new HashSet<>();
            for (Object field : (List<?>) agreedFields) {
                fields.add(String.valueOf(field));
            }
            builder.setAgreedFields(fields);
        }
        // Whatever the profile carries beyond the known fields is handed over as extra data.
        builder.setExtraData(extraData);
        return builder.build();
    }

    private static String take(Map<String, Object> member, String key) {
        Object value = member.remove(key);
        // Non-string values such as numbers become their string form, and a missing key gives null
        // rather than "null".
        return value == null ? null : String.valueOf(value);
    }

    private static int parseCode(String returnCode) {
        try {
            return Integer.parseInt(returnCode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The same text goes into both the error message and the display message.
     */
    private static PaycoLoginError makeError(int code, String message) {
        PaycoLoginError error = new PaycoLoginError();
        error.setErrorCode(code);
        error.setErrorMessage(message);
        error.setDisplayMessage(message);
        return error;
    }
}
