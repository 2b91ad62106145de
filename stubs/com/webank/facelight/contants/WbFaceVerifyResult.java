// Stand-in for the WeBank face SDK (com.webank.facelight), an identity service no registry serves:
// the outcome of a face verification, kept in the app's cache through Gson.
package com.webank.facelight.contants;

public class WbFaceVerifyResult {
    private boolean isSuccess;
    private String orderNo;
    private String sign;
}
