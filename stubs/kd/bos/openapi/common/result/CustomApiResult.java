/*
 * Stand-in for the host platform's OpenAPI result (the platform is not available here).
 */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private T data;
    private boolean status;
    private String message;
    private String errorCode;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
