package com.pridalio.android.paycologin.http.api.result;

/**
 * API 호출 결과를 담는 class.
 *
 * @param <T> 응답 body를 변환한 데이터의 형
 */
public class ApiResult<T> {
    private final T data;

    public ApiResult(T data) {
        this.data = data;
    }

    /**
     * 응답 body를 변환한 데이터. body가 비어 있으면 null.
     */
    public T getData() {
        return data;
    }
}
