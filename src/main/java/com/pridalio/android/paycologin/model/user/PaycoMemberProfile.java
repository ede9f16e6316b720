/*
 * Holds one member's profile: an id, contact and personal fields, an open map of extra data and
 * the set of agreed fields. Instances are made only through the nested Builder. Its build method
 * checks the id and then calls the private constructor, which copies each builder field across.
 * The string constants are the field keys and also serve as labels in toString. No field is
 * reassigned after construction, but the map and set are held by reference and can still be
 * changed from outside.
 */
package com.pridalio.android.paycologin.model.user;

import com.pridalio.android.paycologin.util.Validate;

import java.util.Map;
import java.util.Set;

/**
 * PAYCO 회원 프로필 정보.
 */
@SuppressWarnings("unused")
public class PaycoMemberProfile {

    /**
     * PAYCO 회원 구분 아이디
     */
    public static final String ID_NO = "idNo";

    /**
     * PAYCO 회원 이메일
     */
    public static final String EMAIL = "email";

    /**
     * PAYCO 회원 이메일(마스킹)
     */
    public static final String MASKED_EMAIL = "maskedEmail";

    /**
     * PAYCO 회원 전화번호
     */
    public static final String MOBILE = "mobile";

    /**
     * PAYCO 회원 전화번호(마스킹)
     */
    public static final String MASKED_MOBILE = "maskedMobile";

    /**
     * PAYCO 회원 이름
     */
    public static final String NAME = "name";

    /**
     * 회원 성별
     */
    public static final String GENDER_CODE = "genderCode";

    /**
     * PAYCO 회원 생일(MMdd)
     */
    public static final String BIRTHDAY = "birthdayMMdd";

    /**
     * 연령대 정보
     */
    public static final String AGE_GROUP = "ageGroup";

    // fields
    private String mIdNo;
    private String mEmail;
    private String mMaskedEmail;
    private String mMobile;
    private String mMaskedMobile;
    private String mName;
    private String mGenderCode;
    private String mBirthday;
    private String mAgeGroup;

    // 추가 데이터
    private Map<String, Object> mExtraData;
    /**
     * Null means no agreement information was supplied; isNeedsAgreement then reports every field
     * as needing agreement.
     */
    private Set<String> mAgreedFields;

    /**
     * Copies references, not contents: the extra-data map and the agreed-field set stay shared
     * with whoever passed them to the builder.
     */
    private PaycoMemberProfile(Builder builder) {
        mIdNo = builder.mIdNo;
        mEmail = builder.mEmail;
        mMaskedEmail = builder.mMaskedEmail;
        mMobile = builder.mMobile;
        mMaskedMobile = builder.mMaskedMobile;
        mName = builder.mName;
        mGenderCode = builder.mGenderCode;
        mBirthday = builder.mBirthday;
        mAgeGroup = builder.mAgeGroup;
        mExtraData = builder.mExtraData;
        mAgreedFields = builder.mAgreedFields;
    }

    public String getIdNo() {
        return mIdNo;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getMaskedEmail() {
        return mMaskedEmail;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getMaskedMobile() {
        return mMaskedMobile;
    }

    public String getName() {
        return mName;
    }

    public String getGenderCode() {
        return mGenderCode;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getAgeGroup() {
        return mAgeGroup;
    }

    /**
     * Returns the stored map itself, which is null if setExtraData was never called.
     */
    public Map<String, Object> getExtraData() {
        return mExtraData;
    }

    /**
     * Answers by absence from the agreed set, using exact Set.contains matching. Example: with
     * agreed fields {email, name}, "email" gives false and "mobile" gives true; with no set at
     * all, every field gives true.
     */
    public boolean isNeedsAgreement(String field) {
        if (mAgreedFields != null) {
            return !mAgreedFields.contains(field);
        }
        return true;
    }

    @Override
    public String toString() {
        // Lists the nine fields as "key: value" lines using the constants as labels, then the
        // extra map and the agreed set after separator lines. Unset values print as "null".
        return ID_NO + ": " + mIdNo + "\n"
                + EMAIL + ": " + mEmail + "\n"
                + MASKED_EMAIL + ": " + mMaskedEmail + "\n"
                + MOBILE + ": " + mMobile + "\n"
                + MASKED_MOBILE + ": " + mMaskedMobile + "\n"
                + NAME + ": " + mName + "\n"
                + GENDER_CODE + ": " + mGenderCode + "\n"
                + BIRTHDAY + ": " + mBirthday + "\n"
                + AGE_GROUP + ": " + mAgeGroup + "\n"
                + "----------------------------" + "\n"
                + "extra Data: " + mExtraData + "\n"
                + "----------------------------" + "\n"
                + "agreed Fields: " + mAgreedFields;
    }

    /**
     * Only the id is required up front. Every other field stays null until its setter is called,
     * each setter returns the builder for chaining, and a repeated call keeps the last value.
     */
    public static class Builder {
        // fields
        private String mIdNo;
        private String mEmail;
        private String mMaskedEmail;
        private String mMobile;
        private String mMaskedMobile;
        private String mName;
        private String mGenderCode;
        private String mBirthday;
        private String mAgeGroup;

        // 추가 데이터
        private Map<String, Object> mExtraData;
        private Set<String> mAgreedFields;

        /**
         * The id given here is not checked until build().
         */
        public Builder(String id) {
            mIdNo = id;
        }

        public Builder setAgreedFields(Set<String> fields) {
            mAgreedFields = fields;
            return this;
        }

        public Builder setEmail(String email) {
            mEmail = email;
            return this;
        }

        public Builder setMaskedEmail(String maskedEmail) {
            mMaskedEmail = maskedEmail;
            return this;
        }

        public Builder setMobile(String mobile) {
            mMobile = mobile;
            return this;
        }

        public Builder setMaskedMobile(String maskedMobile) {
            mMaskedMobile = maskedMobile;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setGenderCode(String genderCode) {
            mGenderCode = genderCode;
            return this;
        }

        public Builder setBirthday(String birthday) {
            mBirthday = birthday;
            return this;
        }

        public Builder setAgeGroup(String ageGroup) {
            mAgeGroup = ageGroup;
            return this;
        }

        public Builder setExtraData(Map<String, Object> data) {
            mExtraData = data;
            return this;
        }

        /**
         * The id check runs here rather than in the Builder constructor. The same Builder can be
         * built more than once, and the resulting profiles then share one map and one set.
         */
        public PaycoMemberProfile build() {
            Validate.notNullOrEmpty(mIdNo, "IdNo can not be null or empty.");
            return new PaycoMemberProfile(this);
        }
    }
}
