package com.pridalio.android.paycologin.model.provider;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * MemberApi.getThirdPartyYn 의 응답: 서비스가 회원 정보를 제3자로 제공받는지 여부.
 * <pre>
 * {
 *   "thirdPartyYn": "Y"    "Y" 제3자 제공(제공 동의 화면), "N" 1자 서비스(약관 동의 화면)
 * }
 * </pre>
 */
public class ThirdPartyInfo {
    @SerializedName("thirdPartyYn")
    private String thirdPartyYn;

    private ThirdPartyInfo() {
    }

    /**
     * 응답 JSON 을 읽는다.
     *
     * @param json 응답 JSON
     */
    public ThirdPartyInfo(JSONObject json) {
        ThirdPartyInfo parsed = new Gson().fromJson(json.toString(), ThirdPartyInfo.class);
        this.thirdPartyYn = parsed.thirdPartyYn;
    }

    public String getThirdPartyYn() {
        return thirdPartyYn;
    }
}
