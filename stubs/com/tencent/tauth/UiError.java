// Stand-in for the QQ open SDK: a failed share, with QQ's result code.
package com.tencent.tauth;

public class UiError {
    /**
     * The real UiError also has errorMessage and errorDetail.
     */
    public final int errorCode;

    public UiError(int errorCode) {
        this.errorCode = errorCode;
    }
}
