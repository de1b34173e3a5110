package kr.co.quareza.pbe_device_sdk.manager;

import kr.co.quareza.pbe_device_sdk.R;

public class Error {
    public static final int ERROR_CODE_PHOTO_AND_RECORD_FAILED_IN_PERIPHERAL_MODE = 2010;

    /**
     * get error message
     * @param errorCode error state code
     * @return error message
     */
    public static int getErrorMessage(int errorCode) {
        // Any unknown code, including zero or negative values, maps to the undefined message.
        switch(errorCode) {
            case ERROR_CODE_PHOTO_AND_RECORD_FAILED_IN_PERIPHERAL_MODE:
                return R.string.error_code_2010;
            default:
                return R.string.error_code_undefined;
        }
    }
}
